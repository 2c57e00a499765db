/*
 * Depot record; GetLabel returns the description alone.
 */
package com.melnobex.riromobile.types;

public class tDepot
{
    public String UserDefinedId = "";
    public String Description = "";
    public int DayShift = -1;

    public String GetLabel()
    {
        return Description;
    }
}
