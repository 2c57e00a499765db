package com.melnobex.riromobile.types;

import java.util.Date;

/**
 * Values of -1 and coordinates of -1000 are the unset defaults.
 */
public class tGPSPosition
{
    public int Type = -1;
    public int Duration = -1;
    public Date DateStamp = null;
    public float Accuracy = -1;
    public double GeoX = -1000;
    public double GeoY = -1000;
    public double Altitude = -1;
    public float Speed = -1;
}
