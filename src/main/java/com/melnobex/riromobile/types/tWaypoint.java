/*
 * Holds one coordinate pair, with both values taken from the constructor.
 */
package com.melnobex.riromobile.types;

import com.melnobex.riromobile.globals.Consts;

public class tWaypoint
{
	/**
	 * The only constructor always overwrites these cNoGeocode defaults.
	 */
	public double GeoX = Consts.cNoGeocode;
	public double GeoY = Consts.cNoGeocode;

	public tWaypoint( double GeoX, double GeoY )
	{
		this.GeoX = GeoX;
		this.GeoY = GeoY;
	}
}
