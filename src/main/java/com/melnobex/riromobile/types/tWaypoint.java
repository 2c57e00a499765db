package com.melnobex.riromobile.types;

public class tWaypoint
{
	/**
	 * The only constructor overwrites both defaults, so they never survive construction.
	 */
	public double GeoX = -1000.0;
	public double GeoY = -1000.0;

	public tWaypoint( double GeoX, double GeoY )
	{
		this.GeoX = GeoX;
		this.GeoY = GeoY;
	}
}
