/*
 * Single entry created by Logger.Add. GetTitle shows the stamp in the device's date format plus an
 * HH:mm:ss time, and GetSubtitle returns the text unchanged.
 */
package com.melnobex.riromobile.types;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Date;

public class tLog
{
    public int TrafficLightId = -1;
    public Date DateStamp = null;
    public String Info = "";

    public String GetTitle(Context act)
    {
        // DateStamp must be non-null here, because both formatters read it.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        return DateFormat.getDateFormat(act).format(this.DateStamp) + " @ " + sdf.format(this.DateStamp);
    }

    public String GetSubtitle(Context act)
    {
        return Info;
    }
}
