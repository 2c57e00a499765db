/*
 * Plain vehicle record of strings that default to empty, with getters that build display text for
 * titles and labels.
 */
package com.melnobex.riromobile.types;

public class tVehicle
{
	public String UserDefinedId = "";
	public String PlateNumber = "";
	public String Comment = "";
	public String Mail = "";
	public String Phone = "";

	public String GetTitle() { return UserDefinedId; }

	public String GetSubtitle() { return PlateNumber; }

	/**
	 * For example, id "A1" and plate "XY12" give "A1 | XY12".
	 */
	public String GetLabel() { return UserDefinedId + " | " + PlateNumber; }

}
