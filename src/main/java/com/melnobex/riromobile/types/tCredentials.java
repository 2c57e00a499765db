/*
 * Plain holder for one credentials row, with getters and setters for the id and four text fields.
 * RiRoSQLiteOpenHelper fills it column by column and writes the four text fields back.
 */
package com.melnobex.riromobile.types;

public class tCredentials
{
    /**
     * Stays -1 until setId is called. GetAllCredentials sets it from the id column,
     * UpdateCredentials matches rows by it, and InsertCredentials ignores it.
     */
    int id = -1;
    String wskey = "";
    String depotuserdefinedid = "";
    String driveruserdefinedid = "";
    String vehicleuserdefinedid = "";

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getWSKey()
    {
        return wskey;
    }

    public void setWSKey(String _wskey)
    {
        wskey = _wskey;
    }

    public String getDepotUserDefinedId()
    {
        return depotuserdefinedid;
    }

    public void setDepotUserDefinedId(String _depotuserdefinedid)
    {
        depotuserdefinedid = _depotuserdefinedid;
    }

    public String getDriverUserDefinedId()
    {
        return driveruserdefinedid;
    }

    public void setDriverUserDefinedId(String _driveruserdefinedid)
    {
        driveruserdefinedid = _driveruserdefinedid;
    }

    public String getVehicleUserDefinedId()
    {
        return vehicleuserdefinedid;
    }

    public void setVehicleUserDefinedId(String _vehicleuserdefinedid)
    {
        vehicleuserdefinedid = _vehicleuserdefinedid;
    }
}
