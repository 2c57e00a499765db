/*
 * One unit description and quantity listed in a route's subtitle.
 */
package com.melnobex.riromobile.types;

public class tRouteItem
{
    public String UnitDescription = "";
    public double Quantity = 0;
}
