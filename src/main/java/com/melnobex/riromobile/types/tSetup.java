/*
 * Plain settings holder: flags start false, intervals and durations at -1, Other empty, and the
 * driver and vehicle lists null.
 */
package com.melnobex.riromobile.types;

import java.util.List;

public class tSetup
{
    public boolean MapEnabled = false;
    public boolean GPSEnabled = false;
    public int GPSStoreInterval = -1;
    public int GPSSendInterval = -1;
    public int GPSStopMinimumDuration = -1;
    public boolean DriversAndVehiclesVisible = false;
    public String Other = "";
    public List<tDriver> Drivers = null;
    public List<tVehicle> Vehicles = null;
}
