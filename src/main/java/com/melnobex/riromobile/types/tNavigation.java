/*
 * One row of the navigation table: an id and an integer type.
 */
package com.melnobex.riromobile.types;

public class tNavigation
{
    public int id = -1;
    public int type = -1;
}
