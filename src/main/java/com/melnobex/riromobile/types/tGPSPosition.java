/*
 * Plain GPS sample; numeric fields start at -1 and coordinates at Consts.cNoGeocode until they are
 * filled.
 */
package com.melnobex.riromobile.types;

import com.melnobex.riromobile.globals.Consts;

import java.util.Date;

public class tGPSPosition
{
    public int Type = -1;
    public int Duration = -1;
    public Date DateStamp = null;
    public float Accuracy = -1;
    public double GeoX = Consts.cNoGeocode;
    public double GeoY = Consts.cNoGeocode;
    public double Altitude = -1;
    public float Speed = -1;
}
