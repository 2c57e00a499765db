/*
 * Driver record. The title is the user-defined id, while the subtitle and the label both join name
 * and surname with a space.
 */
package com.melnobex.riromobile.types;

public class tDriver
{
    public String UserDefinedId = "";
    public String Name = "";
    public String Surname = "";
    public String Mail = "";
    public String Phone = "";

    public String GetTitle()
    {
        return UserDefinedId;
    }

    public String GetSubtitle()
    {
        return Name + " " + Surname;
    }

    public String GetLabel(){ return Name + " " + Surname; }
}
