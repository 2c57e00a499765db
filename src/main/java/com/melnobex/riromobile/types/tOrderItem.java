/*
 * Quantity of one unit description in an order; tStop sums these per unit.
 */
package com.melnobex.riromobile.types;

public class tOrderItem
{
    public String UnitDescription = "";
    public double Quantity = 0;
}
