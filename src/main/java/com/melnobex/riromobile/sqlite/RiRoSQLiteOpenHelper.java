/*
 * Stores credentials and navigation entries in a local SQLite database with two tables, each keyed
 * by an integer primary key. Each accessor gets the writable database from the helper and maps
 * cursor columns or ContentValues by fixed column positions and names. The insert and delete-all
 * methods close the database afterwards. A version change drops and recreates both tables, so rows
 * saved under an older schema are lost.
 */
package com.melnobex.riromobile.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melnobex.riromobile.types.tCredentials;
import com.melnobex.riromobile.types.tNavigation;

import java.util.ArrayList;
import java.util.List;

public class RiRoSQLiteOpenHelper extends SQLiteOpenHelper
{
    /**
     * Raising this number makes existing installs run onUpgrade, which empties both tables.
     */
    private static final int DATABASE_VERSION = 5;
    private static final String DATABASE_NAME = "riro";

    // credentials table name
    private static final String TABLE_CREDENTIALS = "credentials";

    // credentials Table Columns names
    private static final String CREDENTIALS_KEY_ID = "id";
    private static final String CREDENTIALS_KEY_WSKEY = "wskey";
    private static final String CREDENTIALS_KEY_DEPOTUSERDEFINEDID = "depotuserdefinedid";
    private static final String CREDENTIALS_KEY_DRIVERUSERDEFINEDID = "driveruserdefinedid";
    private static final String CREDENTIALS_KEY_VEHICLEUSERDEFINEDID = "vehicleuserdefinedid";

    // navigation table name
    private static final String TABLE_NAVIGATION = "navigation";

    // navigation Table Columns names
    private static final String NAVIGATION_KEY_ID = "id";
    private static final String NAVIGATION_TYPE = "type";

    public RiRoSQLiteOpenHelper(Context context)
    {
        // The null cursor factory selects the default cursor type.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // SQLite assigns the INTEGER PRIMARY KEY id when an insert leaves it out. The column order
        // here fixes the getString indexes 0 to 4 used in GetAllCredentials.
        String CREATE_CREDENTIALS_TABLE =
                "CREATE TABLE " + TABLE_CREDENTIALS + " " +
                        "(" + CREDENTIALS_KEY_ID + " INTEGER PRIMARY KEY, " +
                        CREDENTIALS_KEY_WSKEY + " TEXT, " +
                        CREDENTIALS_KEY_DEPOTUSERDEFINEDID + " TEXT, " +
                        CREDENTIALS_KEY_DRIVERUSERDEFINEDID + " TEXT, " +
                        CREDENTIALS_KEY_VEHICLEUSERDEFINEDID + " TEXT" +
                        ")";
        db.execSQL(CREATE_CREDENTIALS_TABLE);

        String CREATE_NAVIGATION_TABLE =
                "CREATE TABLE " + TABLE_NAVIGATION + " " +
                        "(" + NAVIGATION_KEY_ID + " INTEGER PRIMARY KEY, " +
                        NAVIGATION_TYPE + " INTEGER" +
                        ")";
        db.execSQL(CREATE_NAVIGATION_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Both tables are dropped regardless of oldVersion and newVersion; onCreate then rebuilds
        // them empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CREDENTIALS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAVIGATION);
        onCreate(db);
    }

    public List<tCredentials> GetAllCredentials()
    {
        List<tCredentials> moCredentialsList = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();

        if(db != null)
        {
            String getCredentialsQuery = "SELECT * FROM " + TABLE_CREDENTIALS;
            // SELECT * returns the columns in creation order, and the positional reads below
            // depend on that order.
            Cursor getCredentialsCursor = db.rawQuery(getCredentialsQuery, null);

            // moveToFirst is false for an empty table, so an empty list is returned.
            if(getCredentialsCursor.moveToFirst())
            {
                do
                {
                    tCredentials oCredentials = new tCredentials();
                    // The id is read as text and parsed back to an int.
                    oCredentials.setId(Integer.parseInt(getCredentialsCursor.getString(0)));
                    oCredentials.setWSKey(getCredentialsCursor.getString(1));
                    oCredentials.setDepotUserDefinedId(getCredentialsCursor.getString(2));
                    oCredentials.setDriverUserDefinedId(getCredentialsCursor.getString(3));
                    oCredentials.setVehicleUserDefinedId(getCredentialsCursor.getString(4));
                    moCredentialsList.add(oCredentials);

                }
                while(getCredentialsCursor.moveToNext());
            }
            getCredentialsCursor.close();
        }

        return moCredentialsList;
    }

    public void InsertCredentials(tCredentials oCredentials)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        if(db != null)
        {
            ContentValues importCredentialsQueryValues = new ContentValues();
            importCredentialsQueryValues.put(CREDENTIALS_KEY_WSKEY, oCredentials.getWSKey());
            importCredentialsQueryValues.put(CREDENTIALS_KEY_DEPOTUSERDEFINEDID, oCredentials.getDepotUserDefinedId());
            importCredentialsQueryValues.put(CREDENTIALS_KEY_DRIVERUSERDEFINEDID, oCredentials.getDriverUserDefinedId());
            importCredentialsQueryValues.put(CREDENTIALS_KEY_VEHICLEUSERDEFINEDID, oCredentials.getVehicleUserDefinedId());

            // getId is not written. SQLite gives the row a new id, and the passed object keeps its
            // own id value.
            db.insert(TABLE_CREDENTIALS, null, importCredentialsQueryValues);
            db.close();
        }
    }

    public int UpdateCredentials(tCredentials oCredentials)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        int result = -1;

        if(db != null)
        {
            ContentValues updateCredentialsQueryValues = new ContentValues();
            updateCredentialsQueryValues.put(CREDENTIALS_KEY_WSKEY, oCredentials.getWSKey());
            updateCredentialsQueryValues.put(CREDENTIALS_KEY_DEPOTUSERDEFINEDID, oCredentials.getDepotUserDefinedId());
            updateCredentialsQueryValues.put(CREDENTIALS_KEY_DRIVERUSERDEFINEDID, oCredentials.getDriverUserDefinedId());
            updateCredentialsQueryValues.put(CREDENTIALS_KEY_VEHICLEUSERDEFINEDID, oCredentials.getVehicleUserDefinedId());

            // Returns how many rows have an id equal to getId(). With the default id -1 no row
            // matches and 0 comes back; -1 is returned only when the db branch is skipped.
            result = db.update(TABLE_CREDENTIALS,
                               updateCredentialsQueryValues,
                               CREDENTIALS_KEY_ID + " = ?",
                               new String[]{ String.valueOf(oCredentials.getId()) });
        }

        return result;
    }

    public void DeleteAllCredentials()
    {
        SQLiteDatabase db = this.getWritableDatabase();

        if(db != null)
        {
            // An empty where clause makes delete remove every row of the table.
            db.delete(TABLE_CREDENTIALS, "", null);
            db.close();
        }
    }

    public List<tNavigation> GetAllNavigations()
    {
        List<tNavigation> moNavigationList = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();

        if(db != null)
        {
            String getNavigationQuery = "SELECT * FROM " + TABLE_NAVIGATION;
            Cursor getNavigationCursor = db.rawQuery(getNavigationQuery, null);

            if(getNavigationCursor.moveToFirst())
            {
                do
                {
                    tNavigation oNavigation = new tNavigation();
                    // Both columns are read as strings by position and parsed to ints.
                    oNavigation.id = Integer.parseInt(getNavigationCursor.getString(0));
                    oNavigation.type = Integer.parseInt(getNavigationCursor.getString(1));
                    moNavigationList.add(oNavigation);
                }
                while(getNavigationCursor.moveToNext());
            }
            getNavigationCursor.close();
        }

        return moNavigationList;
    }

    public void InsertNavigation(tNavigation oNavigation)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        if(db != null)
        {
            ContentValues importNavigationQueryValues = new ContentValues();
            // Only type is stored; SQLite assigns the id.
            importNavigationQueryValues.put(NAVIGATION_TYPE, oNavigation.type);
            db.insert(TABLE_NAVIGATION, null, importNavigationQueryValues);

            db.close();
        }
    }

    public int UpdateNavigation(tNavigation oNavigation)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        int result = -1;

        if(db != null)
        {
            ContentValues updateNavigationQueryValues = new ContentValues();
            updateNavigationQueryValues.put(NAVIGATION_TYPE, oNavigation.type);
            // Matches on oNavigation.id, so the object needs an id read through GetAllNavigations.
            // With the default -1, 0 rows are updated.
            result = db.update(TABLE_NAVIGATION,
                               updateNavigationQueryValues,
                               NAVIGATION_KEY_ID + " = ?",
                               new String[]{ String.valueOf(oNavigation.id) });
        }

        return result;
    }

    public void DeleteAllNavigation()
    {
        SQLiteDatabase db = this.getWritableDatabase();

        if(db != null)
        {
            // Same empty where clause as DeleteAllCredentials, so all navigation rows are removed.
            db.delete(TABLE_NAVIGATION, "", null);
            db.close();
        }
    }

}
