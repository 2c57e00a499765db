/*
 * Launcher screen that restores the saved credentials and navigation type from SQLite into Globals
 * and then loads the setup that belongs to them. onCreate creates the shared logger if none
 * exists, copies the stored rows into Globals and calls loadSetup. loadSetup enables the buttons
 * from the current Globals.Setup and, when credentials are populated and no load is running, shows
 * a progress dialog and runs GetSetupTask. That task calls the GetSetup2 SOAP method on a
 * background thread and fills Globals.Setup, Depot, Driver, Vehicle and MapProviderId. The
 * options, drivers, vehicles and depots screens are started for a result, so onActivityResult can
 * reload the setup when they report a change.
 */
package com.melnobex.riromobile.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.melnobex.riromobile.R;
import com.melnobex.riromobile.globals.Consts;
import com.melnobex.riromobile.globals.Globals;
import com.melnobex.riromobile.globals.Tools;
import com.melnobex.riromobile.logger.Logger;
import com.melnobex.riromobile.sqlite.RiRoSQLiteOpenHelper;
import com.melnobex.riromobile.types.tCredentials;
import com.melnobex.riromobile.types.tDepot;
import com.melnobex.riromobile.types.tDriver;
import com.melnobex.riromobile.types.tNavigation;
import com.melnobex.riromobile.types.tSetup;
import com.melnobex.riromobile.types.tVehicle;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Launcher. Restores the saved credentials and navigation type, loads the setup of the current
 * credentials from the web service and opens the other screens.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Starts at -1 and is written only when the service answers with a CallResult other than
     * no-error. It is set on the background thread just before toastWebServiceCallResult reads it
     * on the UI thread.
     */
    private int webServiceCallResult = -1;
    /**
     * Non-null while a setup load runs, so it also serves as the "busy" flag that loadSetup
     * checks. doInBackground dismisses it and sets it back to null at its end, which allows the
     * next load.
     */
    private ProgressDialog progressDialog = null;
    /**
     * A progress dialog needs the activity as its context, while the toasts use the application
     * context. onCreate sets this field before loadSetup can show the dialog.
     */
    private Context progressDialogContext = null;

    // ***************************************************************
    //
    //                         ON CREATE
    //
    // ***************************************************************

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Define icon
        getSupportActionBar().setIcon(R.drawable.ic_launcher);
        // The icon set above is shown only when DISPLAY_SHOW_HOME is among the display options.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);
        progressDialogContext = this;

        // The logger lives in a static field, so it survives a recreation of this activity and is
        // created only the first time.
        if (Globals.Logger==null)
            Globals.Logger = new Logger();
        // Recorded once here in a static field, so other code can read it without a PackageManager
        // of its own.
        Globals.FeatureTelephonyAvailable = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);

        // Restore the saved credentials (one row) and navigation type
        RiRoSQLiteOpenHelper riroSQLiteHelper = new RiRoSQLiteOpenHelper(this);
        // Each returned row overwrites the four fields, so if several rows come back the last one
        // wins. With no rows the fields keep their earlier values, and
        // Globals.CredentialsPopulated in loadSetup then decides whether the service is called.
        for (tCredentials credentials : riroSQLiteHelper.GetAllCredentials()) {
            Globals.WebServiceWSKey = credentials.getWSKey();
            Globals.WebServiceDepotUserDefinedId = credentials.getDepotUserDefinedId();
            Globals.WebServiceDriverUserDefinedId = credentials.getDriverUserDefinedId();
            Globals.WebServiceVehicleUserDefinedId = credentials.getVehicleUserDefinedId();
        }
        // As with the credentials, the last row's type is kept, and with no rows NavigationType
        // stays unchanged.
        for (tNavigation navigation : riroSQLiteHelper.GetAllNavigations())
            Globals.NavigationType = navigation.type;

        // This must run after the credentials are restored, because GetSetupTask reads them from
        // Globals to build its request.
        loadSetup();
    }

    // ***************************************************************
    //
    //                      ON ACTIVITY RESULT
    //
    // ***************************************************************

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only these result codes mean that the credentials or the depot may have changed, so only
        // they trigger a reload of the setup. Any other result, such as leaving a screen with
        // back, keeps the current setup. The request code is not checked, so the result code alone
        // decides.
        if (resultCode==Consts.cResultCodeOptionsCredentialsSaved||
                resultCode==Consts.cResultCodeDriverCredentialsSaved||
                resultCode==Consts.cResultCodeVehicleCredentialsSaved||
                resultCode==Consts.cResultCodeDepots)
            loadSetup();
    }

    // ***************************************************************
    //
    //                         ON CLICKS
    //
    // ***************************************************************

    public void onRoutesClick(View v) {
        // Started without a request code, so whatever this screen returns never reaches
        // onActivityResult.
        startActivity(new Intent(this, RoutesActivity.class));
    }

    public void onOptionsClick(View v) {
        // The request code is passed but never read back. onActivityResult reacts to the result
        // code only.
        startActivityForResult(new Intent(this, OptionsActivity.class), Consts.cRequestCodeOptions);
    }

    public void onDriversClick(View v) {
        startActivityForResult(new Intent(this, DriversActivity.class), Consts.cRequestCodeDrivers);
    }

    public void onVehiclesClick(View v) {
        startActivityForResult(new Intent(this, VehiclesActivity.class), Consts.cRequestCodeVehicles);
    }

    public void onDepotsClick(View v) {
        startActivityForResult(new Intent(this, DepotsActivity.class), Consts.cRequestCodeDepots);
    }

    /**
     * Started without a result, like Routes, so the log screen never triggers a reload.
     */
    public void onLogClick(View v) {
        startActivity(new Intent(this, LogActivity.class));
    }

    // ***************************************************************
    //
    //                          LOAD SETUP
    //
    // ***************************************************************

    private void loadSetup() {
        // The buttons first reflect the setup already held, so they are right even if no load
        // starts. After a successful load, the task calls updateButtons again from the UI thread.
        updateButtons();
        // Until a setup of the current credentials loads, the title is the app's name
        if (Globals.Setup==null)
            setTitle(R.string.app_name);
        // A second call while a task runs starts nothing, because progressDialog is still set.
        // Without populated credentials, no request is sent and the screen keeps the state set
        // above.
        if (progressDialog==null&&Globals.CredentialsPopulated()) {
            progressDialog = ProgressDialog.show(progressDialogContext, "",
                    getApplicationContext().getResources().getString(R.string.activity_main_reading_setup));
            // All of the network, parsing and error work happens in doInBackground. Any screen
            // updates are passed back with runOnUiThread.
            new GetSetupTask().execute();
        }
    }

    private void updateButtons() {
        // Routes needs a loaded setup. Drivers and Vehicles also need the setup to allow them
        // through DriversAndVehiclesVisible.
        findViewById(R.id.bRoutes).setEnabled(Globals.Setup!=null);
        findViewById(R.id.bDrivers).setEnabled(Globals.Setup!=null&&Globals.Setup.DriversAndVehiclesVisible);
        findViewById(R.id.bVehicles).setEnabled(Globals.Setup!=null&&Globals.Setup.DriversAndVehiclesVisible);
        // The button is enabled when the key holds more than one ';'-separated part. For example,
        // "K1;K2" splits into 2 parts and enables it, while "K1" gives 1 part. An empty key splits
        // into one empty string, so it also leaves the button disabled.
        findViewById(R.id.bDepots).setEnabled(Globals.WebServiceWSKey.split(";").length>1);
    }

    // ***************************************************************
    //
    //                           TOAST
    //
    // ***************************************************************

    private void toastWebServiceError() {
        // Used for SOAP faults and exceptions, whose details go only to the log. The toast just
        // points the user there.
        Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.app_error_check_log), Toast.LENGTH_LONG).show();
    }

    private void toastWebServiceCallResult() {
        // A no-error code shows nothing. Any other code is turned into text by
        // Tools.CallResult2Text.
        if (webServiceCallResult!=Consts.cWebServiceError_NoError)
            Toast.makeText(getApplicationContext(), Tools.CallResult2Text(getApplicationContext(), webServiceCallResult), Toast.LENGTH_LONG).show();
    }

    // ***************************************************************
    //
    //                         TASK GetSetup
    //
    // ***************************************************************

    private class GetSetupTask extends AsyncTask<Integer, Void, Integer> {
        // Web service variables
        private static final String METHOD_NAME = "GetSetup2";

        /**
         * Reads the setup of the current credentials into Globals.Setup, with the depot, driver,
         * vehicle and map provider, then shows the label as title.
         */
        protected Integer doInBackground(Integer... args) {
            // Create request
            SoapObject request = new SoapObject("http://webservice.riro.melnobex/", METHOD_NAME);
            // These property names are the parameters of the remote method. The values are read
            // from Globals on the background thread at the time of the call.
            request.addProperty("wsKey", Globals.GetWebServiceWSKey());
            request.addProperty("depotUserDefinedId", Globals.GetWebServiceDepotUserDefinedId());
            request.addProperty("driverUserDefinedId", Globals.GetWebServiceDriverUserDefinedId());
            request.addProperty("vehicleUserDefinedId", Globals.GetWebServiceVehicleUserDefinedId());

            // Create envelope
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // Parsing below reads envelope.bodyIn, which transport.call fills into this same
            // envelope.
            envelope.setOutputSoapObject(request);

            // Get data
            try {
                // A new transport is built for every load, using the WSDL address that
                // Tools.GetWebServiceWSDL gives.
                HttpTransportSE transport = new HttpTransportSE(Tools.GetWebServiceWSDL());
                // Only the network round trip is timed, and the success log line reports it.
                long t = Calendar.getInstance().getTimeInMillis();
                // The SOAP action is sent in quotes and carries the method name.
                transport.call("\"http://webservice.riro.melnobex/" + METHOD_NAME + "\"", envelope);
                // Elapsed milliseconds. For example, if t is 1500 and the clock reads 1730 after
                // the call, d is 230.
                long d = Calendar.getInstance().getTimeInMillis() - t;
                // A fault is logged in red with its text and reported by the generic toast.
                // Globals.Setup is left as it was, so an earlier setup stays usable.
                if (envelope.bodyIn instanceof SoapFault) {
                    Globals.Logger.Add(getApplicationContext(), Globals.LogLogging, Consts.cTrafficLightIdRed,
                            MessageFormat.format(getApplicationContext().getResources().getString(R.string.app_error), "GetSetupTask -- " + ((SoapFault)envelope.bodyIn).toString()));
                    // A toast cannot be shown from the worker thread that runs doInBackground, so
                    // it is posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            toastWebServiceError();
                        }
                    });
                } else {
                    // Analyze response
                    SoapObject response = (SoapObject)envelope.bodyIn;
                    // A null body skips parsing entirely and shows no toast. The elapsed-time line
                    // below is still logged.
                    if (response!=null) {
                        // The service wraps its answer in the "return" property, and every value
                        // below is read from it.
                        SoapObject data = (SoapObject)response.getProperty("return");
                        // A non-numeric CallResult throws NumberFormatException, which the catch
                        // below logs like any other failure.
                        int callResult = Integer.parseInt(data.getPropertyAsString("CallResult"));
                        if (callResult==Consts.cWebServiceError_NoError) {
                            tSetup setup = new tSetup();
                            // Boolean.parseBoolean yields true only for "true" in any case, so a
                            // missing or odd value reads as false. The Integer.parseInt calls that
                            // follow throw on non-numeric text instead.
                            setup.MapEnabled = Boolean.parseBoolean(data.getPropertyAsString("MapEnabled"));
                            setup.GPSEnabled = Boolean.parseBoolean(data.getPropertyAsString("GPSEnabled"));
                            setup.GPSStoreInterval = Integer.parseInt(data.getPropertyAsString("GPSStoreInterval"));
                            setup.GPSSendInterval = Integer.parseInt(data.getPropertyAsString("GPSSendInterval"));
                            setup.GPSStopMinimumDuration = Integer.parseInt(data.getPropertyAsString("GPSStopMinimumDuration"));
                            setup.DriversAndVehiclesVisible = Boolean.parseBoolean(data.getPropertyAsString("DriversAndVehiclesVisible"));
                            setup.Other = data.getPrimitivePropertyAsString("Other");

                            // The same variable is reused below for each driver and vehicle
                            // element.
                            SoapObject info = (SoapObject)data.getProperty("Depot");
                            tDepot depot = new tDepot();
                            depot.UserDefinedId = info.getPrimitivePropertyAsString("UserDefinedId");
                            depot.Description = info.getPrimitivePropertyAsString("Description");
                            depot.DayShift = Integer.parseInt(info.getPropertyAsString("DayShift"));

                            // The driver and vehicle whose ids the current credentials name
                            tDriver currentDriver = null;
                            // The driver and vehicle lists are rebuilt from scratch on every load,
                            // so entries from an earlier setup never carry over.
                            setup.Drivers = new ArrayList<tDriver>();
                            SoapObject drivers = (SoapObject)data.getProperty("Drivers");
                            // Each child of Drivers is one driver object, and an empty list simply
                            // leaves setup.Drivers empty.
                            for (int i=0; i<drivers.getPropertyCount(); i++) {
                                info = (SoapObject)drivers.getProperty(i);
                                tDriver driver = new tDriver();
                                driver.UserDefinedId = info.getPrimitivePropertyAsString("UserDefinedId");
                                driver.Name = info.getPrimitivePropertyAsString("Name");
                                driver.Surname = info.getPrimitivePropertyAsString("Surname");
                                driver.Mail = info.getPrimitivePropertyAsString("Mail");
                                driver.Phone = info.getPrimitivePropertyAsString("Phone");
                                setup.Drivers.add(driver);
                                // Drivers are matched by UserDefinedId. If none matches,
                                // currentDriver stays null, and with duplicate ids the last match
                                // wins.
                                if (driver.UserDefinedId.equals(Globals.GetWebServiceDriverUserDefinedId()))
                                    currentDriver = driver;
                            }
                            tVehicle currentVehicle = null;
                            setup.Vehicles = new ArrayList<tVehicle>();
                            SoapObject vehicles = (SoapObject)data.getProperty("Vehicles");
                            for (int i=0; i<vehicles.getPropertyCount(); i++) {
                                info = (SoapObject)vehicles.getProperty(i);
                                tVehicle vehicle = new tVehicle();
                                vehicle.UserDefinedId = info.getPrimitivePropertyAsString("UserDefinedId");
                                vehicle.PlateNumber = info.getPrimitivePropertyAsString("PlateNumber");
                                vehicle.Comment = info.getPrimitivePropertyAsString("Comment");
                                vehicle.Mail = info.getPrimitivePropertyAsString("Mail");
                                vehicle.Phone = info.getPrimitivePropertyAsString("Phone");
                                setup.Vehicles.add(vehicle);
                                // The same rule applies to vehicles: no match leaves
                                // currentVehicle null, and the last duplicate wins.
                                if (vehicle.UserDefinedId.equals(Globals.GetWebServiceVehicleUserDefinedId()))
                                    currentVehicle = vehicle;
                            }

                            // All parsing finishes before the first write to Globals, starting
                            // here. An exception anywhere above therefore leaves the depot,
                            // driver, vehicle, setup and map provider from the previous load
                            // untouched.
                            Globals.MapProviderId = Integer.parseInt(data.getPropertyAsString("MapProviderId"));
                            Globals.Depot = depot;
                            Globals.Driver = currentDriver;
                            Globals.Vehicle = currentVehicle;
                            // Setup is assigned last, after the depot, driver and vehicle it
                            // belongs to. updateButtons and the other screens key on Setup being
                            // non-null.
                            Globals.Setup = setup;
                            // The title and button states belong to the views, so they are updated
                            // on the UI thread once Globals holds the new setup.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setTitle(Globals.GetLabel());
                                    updateButtons();
                                }
                            });
                        } else {
                            // Stored in the field, because toastWebServiceCallResult reads the
                            // field rather than a parameter.
                            webServiceCallResult = callResult;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    toastWebServiceCallResult();
                                }
                            });
                            Globals.Logger.Add(getApplicationContext(), Globals.LogLogging, Consts.cTrafficLightIdRed, Tools.CallResult2Text(getApplicationContext(), callResult));
                        }
                    }
                    // Logged in green for every response that was not a fault, whatever its
                    // CallResult. The elapsed time is formatted with no decimals.
                    Globals.Logger.Add(getApplicationContext(), Globals.LogLogging, Consts.cTrafficLightIdGreen,
                            MessageFormat.format(getApplicationContext().getResources().getString(R.string.activity_main_load_setup_success), Tools.NumFormatter(d, 0)));
                }
            } catch (Exception e) {
                // This catches failures from the network, the casts and the number parsing alike,
                // and logs each one with its message.
                Globals.Logger.Add(getApplicationContext(), Globals.LogLogging, Consts.cTrafficLightIdRed,
                        MessageFormat.format(getApplicationContext().getResources().getString(R.string.app_error), e.getMessage()));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toastWebServiceError();
                    }
                });
            }
            // This is reached on every path, because the catch does not rethrow. Clearing the
            // field lets the next loadSetup start a new task.
            if (progressDialog!=null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            return 0;
        }
    }
}
