/*
 * Holds one parsed order activity, its finished flag and a checkbox reference.
 */
package com.melnobex.riromobile.types;

import androidx.appcompat.widget.AppCompatCheckBox;

public class tActivity
{
    public String Id = "";
    public String Description = "";
    public boolean Finished = false;
    public AppCompatCheckBox CheckBox = null;
}
