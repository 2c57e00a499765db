/*
 * Holds process-wide static state shared by activities and adapters. This covers settings, the
 * loaded setup, the selected depot, driver and vehicle, the current route and stop, and the list
 * data and adapters that activities reuse. Each credential string holds several sets separated by
 * ';', and WebServiceCredentialsIndex selects which set the Get* methods return. UpdateCredentials
 * stores new strings, writes them to SQLite and then drops setup, routes and stops through
 * ClearGlobalData, so those must be loaded again.
 */
package com.melnobex.riromobile.globals;

import android.content.Context;

import com.melnobex.riromobile.R;
import com.melnobex.riromobile.adapters.AlternateColorAdapter;
import com.melnobex.riromobile.adapters.RoutesAdapter;
import com.melnobex.riromobile.adapters.StopsAdapter;
import com.melnobex.riromobile.logger.Logger;
import com.melnobex.riromobile.sqlite.RiRoSQLiteOpenHelper;
import com.melnobex.riromobile.types.tCredentials;
import com.melnobex.riromobile.types.tDepot;
import com.melnobex.riromobile.types.tDriver;
import com.melnobex.riromobile.types.tRoute;
import com.melnobex.riromobile.types.tSetup;
import com.melnobex.riromobile.types.tStop;
import com.melnobex.riromobile.types.tVehicle;

import java.util.HashMap;
import java.util.List;

/**
 * Global variables/states/are used among all classes.
 */
public class Globals {
    public static boolean FeatureTelephonyAvailable                     = true;
    public static int MapProviderId                                     = Consts.cNotDefined;
    public static int NavigationType                                    = Consts.cNotDefined;
    public static boolean LogLogging                                    = false;
    public static boolean GPSLogging                                    = false;

    public static tVehicle Vehicle                                      = null;
    public static tDepot Depot                                          = null;
    public static tDriver Driver                                        = null;
    public static tSetup Setup                                          = null;
    /**
     * Entry i of each of these four ';'-separated strings belongs to credentials set i.
     */
    public static String WebServiceWSKey                                = "";
    public static String WebServiceDepotUserDefinedId                   = "";
    public static String WebServiceDriverUserDefinedId                  = "";
    public static String WebServiceVehicleUserDefinedId                 = "";
    /**
     * Zero-based index of the active credentials set.
     */
    public static int WebServiceCredentialsIndex                        = 0;

    /**
     * Adapters and their lists are static so that list contents survive when an activity is
     * recreated.
     */
    public static RoutesAdapter RoutesListViewAdapter                   = null;
    public static List<HashMap<String, String>> RoutesListViewList      = null;
    public static tRoute Route                                          = null;
    public static List<tRoute> Routes                                   = null;

    public static StopsAdapter StopsListViewAdapter                     = null;
    public static List<HashMap<String, String>> StopsListViewList       = null;
    public static tStop Stop                                            = null;

    public static AlternateColorAdapter DepotsListViewAdapter           = null;
    public static List<HashMap<String, String>> DepotsListViewList      = null;

    public static AlternateColorAdapter DriversListViewAdapter          = null;
    public static List<HashMap<String, String>> DriversListViewList     = null;

    public static AlternateColorAdapter VehiclesListViewAdapter         = null;
    public static List<HashMap<String, String>> VehiclesListViewList    = null;

    /**
     * Holds cVehicleStatusBreak, cVehicleStatusDriving or cNotDefined.
     */
    public static int VehicleStatus                                     = Consts.cNotDefined;
    public static String ApplicationVersion                             = "";

    public static Logger Logger                                         = null;

    /**
     * Splitting with limit -1 keeps trailing empty entries, so "k1;" yields two keys and its blank
     * second one fails the check.
     */
    public static boolean CredentialsPopulated() {
        String[] wsKeys = Globals.WebServiceWSKey.split(";", -1);
        String[] depotUserDefinedIds = Globals.WebServiceDepotUserDefinedId.split(";", -1);
        String[] driverUserDefinedIds = Globals.WebServiceDriverUserDefinedId.split(";", -1);
        String[] vehicleUserDefinedIds = Globals.WebServiceVehicleUserDefinedId.split(";", -1);

        // Every list must have the same number of sets as the key list.
        if(Globals.WebServiceWSKey.length() == 0 ||
                wsKeys.length != depotUserDefinedIds.length ||
                wsKeys.length != driverUserDefinedIds.length ||
                wsKeys.length != vehicleUserDefinedIds.length) {
            return false;
        } else {
            for(int i = 0; i < wsKeys.length; i++) {
                // && binds tighter than ||, so a set fails if its key or depot is empty, or if
                // both driver and vehicle are empty. With drivers "d;" and vehicles ";v", set 0
                // has only a driver, set 1 has only a vehicle, and both pass.
                if(wsKeys[i].length() == 0 ||
                        depotUserDefinedIds[i].length() == 0 ||
                        driverUserDefinedIds[i].length() == 0 && vehicleUserDefinedIds[i].length() == 0) {
                    return false;
                }
            }
        }
        return true;
    }

    public static String GetWebServiceWSKey() {
        // Without a limit, split drops trailing empty entries, so "d;" gives ["d"] and index 1
        // falls through to "". An empty field gives [""], so index 0 also returns "".
        String[] wsKeys = Globals.WebServiceWSKey.split(";");
        if(wsKeys.length > Globals.WebServiceCredentialsIndex) {
            return wsKeys[Globals.WebServiceCredentialsIndex];
        }
        return "";
    }

    public static String GetWebServiceDepotUserDefinedId() {
        String[] depotUserDefinedIds = Globals.WebServiceDepotUserDefinedId.split(";");
        if(depotUserDefinedIds.length > Globals.WebServiceCredentialsIndex) {
            return depotUserDefinedIds[Globals.WebServiceCredentialsIndex];
        }
        return "";
    }

    public static String GetWebServiceDriverUserDefinedId() {
        String[] driverUserDefinedIds = Globals.WebServiceDriverUserDefinedId.split(";");
        if(driverUserDefinedIds.length > Globals.WebServiceCredentialsIndex) {
            return driverUserDefinedIds[Globals.WebServiceCredentialsIndex];
        }
        return "";
    }

    public static String GetWebServiceVehicleUserDefinedId() {
        String[] vehicleUserDefinedIds = Globals.WebServiceVehicleUserDefinedId.split(";");
        if(vehicleUserDefinedIds.length > Globals.WebServiceCredentialsIndex) {
            return vehicleUserDefinedIds[Globals.WebServiceCredentialsIndex];
        }
        return "";
    }

    /**
     * A vehicle id gives "plate @ depot", with " [driver]" added when a driver id is also set; a
     * driver id alone gives "driver @ depot"; otherwise the application name is used. Vehicle,
     * Depot and Driver must be loaded to match the ids, because they are read without null checks.
     */
    public static String GetLabel() {
        String label = "";
        if(Globals.GetWebServiceVehicleUserDefinedId().length() > 0) {
            label = Globals.Vehicle.PlateNumber + " @ " + Globals.Depot.GetLabel();
            if(Globals.GetWebServiceDriverUserDefinedId().length() > 0) {
                label += " [" + Globals.Driver.GetLabel() + "]";
            }
        } else if(Globals.GetWebServiceDriverUserDefinedId().length() > 0) {
            label = Globals.Driver.GetLabel() + " @ " + Globals.Depot.GetLabel();
        } else {
            label = Consts.cApplicationName;
        }
        return label;
    }

    /**
     * Returns cNotDefined when the route or stop is unset, or when the stop is not in the route's
     * list, which indexOf matches by equals.
     */
    public static int GetStopIndex() {
        int stopIndex = Consts.cNotDefined;

        if(Globals.Route != null && Globals.Stop != null) {
            stopIndex = Globals.Route.Stops.indexOf(Globals.Stop);
            if(stopIndex == -1) {
                stopIndex = Consts.cNotDefined;
            }
        }
        return stopIndex;
    }

    /**
     * First the new strings become the globals, then the stored credentials are replaced by
     * deleting every row and inserting one row that holds the full ';' lists. Derived data is
     * cleared after that, and the save is logged last. Globals.Logger must already exist.
     */
    public static void UpdateCredentials(Context context, String wsKey, String depotUserDefinedId, String driverUserDefinedId, String vehicleUserDefinedId) {
        Globals.WebServiceWSKey = wsKey;
        Globals.WebServiceDepotUserDefinedId = depotUserDefinedId;
        Globals.WebServiceDriverUserDefinedId = driverUserDefinedId;
        Globals.WebServiceVehicleUserDefinedId = vehicleUserDefinedId;

        tCredentials credentials = new tCredentials();
        credentials.setWSKey(Globals.WebServiceWSKey);
        credentials.setDepotUserDefinedId(Globals.WebServiceDepotUserDefinedId);
        credentials.setDriverUserDefinedId(Globals.WebServiceDriverUserDefinedId);
        credentials.setVehicleUserDefinedId(Globals.WebServiceVehicleUserDefinedId);

        RiRoSQLiteOpenHelper riroSQLiteHelper = new RiRoSQLiteOpenHelper(context);
        riroSQLiteHelper.DeleteAllCredentials();
        riroSQLiteHelper.InsertCredentials(credentials);

        // Setup, routes, route and stop are dropped here because they belonged to the previous
        // credentials.
        Globals.ClearGlobalData();

        Globals.Logger.Add(
                context,
                Globals.LogLogging,
                Consts.cTrafficLightIdGreen,
                context.getResources().getString(R.string.activity_main_credentials_saved));
    }

    /**
     * Lists are cleared in place because the adapters hold these same objects. Notifying the
     * adapters makes visible lists drop their rows. Depot, driver and vehicle lists and selections
     * are left untouched.
     */
    public static void ClearGlobalData() {
        Globals.Setup = null;
        Globals.Routes = null;
        if(Globals.RoutesListViewList != null) {
            Globals.RoutesListViewList.clear();
        }
        if(RoutesListViewAdapter != null) {
            Globals.RoutesListViewAdapter.notifyDataSetChanged();
        }
        Globals.Route = null;
        if(Globals.StopsListViewList != null) {
            Globals.StopsListViewList.clear();
        }
        if(Globals.StopsListViewAdapter != null) {
            Globals.StopsListViewAdapter.notifyDataSetChanged();
        }
        Globals.Stop = null;
    }
}
