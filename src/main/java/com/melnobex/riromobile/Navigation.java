/*
 * Starts navigation to a target coordinate in the external app selected by Globals.NavigationType,
 * optionally routing through waypoints from a web service. When
 * Tools.NavigationTypeWithWaypoints() is true, Navigate shows a cancellable progress dialog and
 * registers a GPS listener. The first fix that is accurate enough stores the current position,
 * stops updates and runs GetRouteWaypointsTask, which asks a SOAP service for waypoints and, on
 * success, posts startNavigation back to the UI thread. Otherwise startNavigation runs at once.
 * The target, current position, waypoint list, dialog and result code are fields shared by the UI
 * thread, the listener and the background task, with GeoX as longitude and GeoY as latitude
 * throughout.
 */
package com.melnobex.riromobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.melnobex.riromobile.globals.Consts;
import com.melnobex.riromobile.globals.Globals;
import com.melnobex.riromobile.globals.Tools;
import com.melnobex.riromobile.marshals.MarshalDouble;
import com.melnobex.riromobile.types.tWaypoint;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Třída Navigation
 */
public class Navigation
{
    /**
     * Supplies the context for resources, the dialogs, startActivity and runOnUiThread; the
     * background task reaches the UI only through runOnUiThread on this activity.
     */
    private Activity activity = null;
    private ProgressDialog progressDialog = null;
    private LocationManager locationManager = null;
    private LocationListener locationListener = null;
    /**
     * Current position, written only by the listener when it accepts a fix; it stays at
     * Consts.cNoGeocode if no fix is accepted, for example when waypoints are off.
     */
    private double currentGeoX = Consts.cNoGeocode;
    private double currentGeoY = Consts.cNoGeocode;
    /**
     * Target coordinate, stored by Navigate before either path runs, because startNavigation and
     * the background request both read it later.
     */
    private double navigateToGeoX = Consts.cNoGeocode;
    private double navigateToGeoY = Consts.cNoGeocode;
    /**
     * Stays null until a successful service reply that holds at least one waypoint; such a reply
     * replaces it with a new list.
     */
    private List<tWaypoint> Waypoints = null;
    /**
     * Threshold compared with GetAirDistance(...)*1000. For example, a result of 0.8 gives 800,
     * which is not above 1000, so that waypoint is left out of the URI in the two branches that
     * filter.
     */
    private int minimumWaypointAirDistance = 1000;
    /**
     * Set when the background task starts and reset by Navigate; while set, the listener ignores
     * fixes, so each Navigate call leads to at most one waypoint request.
     */
    private boolean getRouteWaypointsTaskExecuted = false;
    /**
     * Holds a non-success code from the service so the UI-thread runnable can read it for its
     * toast; -1 until a failure is stored.
     */
    private int webServiceCallResult = -1;


    /**
     * Konstruktor.
     *
     * @param activity Activity
     */
    public Navigation(Activity activity)
    {
        this.activity = activity;
    }


    /**
     * Spuštění navigace.
     *
     * @param geoX     GeoX
     * @param geoY     GeoY
     */
    public void Navigate(double geoX, double geoY)
    {
        navigateToGeoX = geoX;
        navigateToGeoY = geoY;

        if (Tools.NavigationTypeWithWaypoints())
        {
            // Pokud je zapnutý výpočet waypointů, pak je třeba zjistit aktuální polohu
            getRouteWaypointsTaskExecuted = false;

            // Cancelling the dialog stops location updates, so no fix arrives and no waypoint
            // request starts; removeUpdates throws SecurityException without location permission,
            // which is only logged.
            DialogInterface.OnCancelListener onCancelListener =
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        try
                        {
                            locationManager.removeUpdates(locationListener);
                        }
                        catch (SecurityException e)
                        {
                            Globals.Logger.Add(activity.getApplicationContext(), Globals.LogLogging, Consts.cTrafficLightIdRed, MessageFormat.format(activity.getApplicationContext().getResources().getString(R.string.app_error), e.getMessage()));
                        }
                    }
                };

            // Indeterminate and cancelable, so the user can back out while waiting for a fix,
            // which fires the cancel listener above.
            progressDialog = ProgressDialog.show(activity, "", activity.getApplicationContext().getResources().getString(R.string.navigation_finding_current_location), true, true, onCancelListener);

            locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

            locationListener = new GPSLocationListener();

            try
            {
                // A minimum distance of 0 delivers fixes at the configured interval regardless of
                // movement. If permission is missing, the exception is only logged and the dialog
                // stays until the user cancels it.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, Consts.cGPSPositionUpdateInterval, 0, locationListener);
            }
            catch (SecurityException e)
            {
                Globals.Logger.Add(activity.getApplicationContext(), Globals.LogLogging, Consts.cTrafficLightIdRed, MessageFormat.format(activity.getApplicationContext().getResources().getString(R.string.app_error), e.getMessage()));
            }
        }
        else
        {
            // Pokud nejsou zapnutý waypointy, pak spustíme navigaci hned
            startNavigation();
        }
    }


    /**
     * toastWebServiceError;
     */
    private void toastWebServiceError()
    {
        // Shows the generic "check the log" message; it must run on the UI thread, so the
        // background task posts it through runOnUiThread.
        Toast toast = Toast.makeText(activity.getApplicationContext(), activity.getApplicationContext().getResources().getString(R.string.app_error_check_log), Toast.LENGTH_LONG);
        toast.show();
    }


    /**
     * toastWebServiceCallResult;
     */
    private void toastWebServiceCallResult()
    {
        // Shows nothing when the stored code equals the no-error constant; otherwise
        // Tools.CallResult2Text turns the code into text.
        if (webServiceCallResult != Consts.cWebServiceError_NoError)
        {
            Toast toast = Toast.makeText(activity.getApplicationContext(), Tools.CallResult2Text(activity.getApplicationContext(), webServiceCallResult), Toast.LENGTH_LONG);
            toast.show();
        }
    }


    /**
     * toastError;
     */
    private void toastError()
    {
        Toast toast = Toast.makeText(activity.getApplicationContext(), activity.getApplicationContext().getResources().getString(R.string.app_error_check_log), Toast.LENGTH_LONG);
        toast.show();
    }


    /**
     * Spuštění navigace ve zvolené navigační aplikaci (vzdálené waypointy se přeskakují).
     */
    private void startNavigation()
    {
        try
        {
            // Stays empty for branches that hand the target over in intent extras instead of a
            // URI, so the success log then shows an empty string.
            String navigateUrl = "";

            // The branches are separate if statements; a NavigationType that matches none of them
            // starts no activity but still reaches the success log below.
            if (Globals.NavigationType == Consts.cNavigationAponia)
            {
                // URI schéma cz.aponia.gps: waypointy a cíl jako číslované parametry lat/lon
                String waypoints = "";
                // Numbers the kept waypoints from 1, and the target takes the next free number.
                // For example, two kept waypoints give lat1/lon1 and lat2/lon2 with radius1 and
                // radius2 of 5000, and the target becomes lat3/lon3 with no radius.
                int waypointNum = 1;

                if ((Waypoints != null) && (Waypoints.size() > 0))
                {
                    for (int i = 0; i < Waypoints.size(); i++)
                    {
                        tWaypoint wp = Waypoints.get(i);

                        // Distance is measured from the current position to each waypoint, not
                        // from the previous waypoint, so only points near the start are skipped.
                        double distance = Tools.GetAirDistance(currentGeoX, currentGeoY, wp.GeoX, wp.GeoY)*1000;

                        if (distance > minimumWaypointAirDistance)
                        {
                            waypoints = waypoints + (waypoints.length() > 0 ? "&" : "") + "lat"+Integer.toString(waypointNum)+"=" + wp.GeoY +
                                    "&lon"+Integer.toString(waypointNum)+"=" + wp.GeoX +
                                    "&radius"+Integer.toString(waypointNum)+"=5000";

                            waypointNum++;
                        }
                    }
                }

                navigateUrl = "cz.aponia.gps:navigate?" + waypoints + "" + (waypoints.length() > 0 ? "&" : "") + "lat"+Integer.toString(waypointNum)+"=" + navigateToGeoY + "&lon"+Integer.toString(waypointNum)+"=" + navigateToGeoX;

                Intent navigate = new Intent(Intent.ACTION_VIEW);
                navigate.setData(Uri.parse(navigateUrl));
                activity.startActivity(navigate);
            }


            // Sends a text command to one fixed package through ACTION_SEND; the route point is
            // given as latitude then longitude, and no waypoints are passed.
            if (Globals.NavigationType == Consts.cNavigationCityGuide)
            {
                //Cityguide: Add route to Cityguide
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("vnd.android.cursor.item/vnd.net.probki.cityguide.cmd");
                intent.setPackage("cityguide.probki.net");

                String cmd = "cgcmd delroute setroute 1 " + navigateToGeoY + " " + navigateToGeoX;

                intent.putExtra(Intent.EXTRA_TEXT, cmd);
                activity.startActivity(intent);
            }


            // Passes only the target as latitude,longitude; waypoints are ignored.
            if (Globals.NavigationType == Consts.cNavigationGeo)
            {
                // geo:latitude,longitude
                navigateUrl = "geo:" + navigateToGeoY + "," + navigateToGeoX;

                Intent navigate = new Intent(Intent.ACTION_VIEW);
                navigate.setData(Uri.parse(navigateUrl));
                activity.startActivity(navigate);
            }


            if (Globals.NavigationType == Consts.cNavigationGoogleNavigation)
            {
                // google.navigation:q=latitude,longitude
                navigateUrl = "google.navigation:q=" + navigateToGeoY + "," + navigateToGeoX;

                Intent navigate = new Intent(Intent.ACTION_VIEW);
                navigate.setData(Uri.parse(navigateUrl));
                activity.startActivity(navigate);
            }


            // Builds a GPX track with every waypoint as a trkpt, without the distance filter, and
            // the target as the last trkpt. For example, one waypoint gives the header, its trkpt,
            // the target trkpt and the closing tags.
            if (Globals.NavigationType == Consts.cNavigationOsmAnd)
            {
                navigateUrl = "osmand.api://navigate_gpx?force=1";

                // Trasa se předává jako GPX v extra "data"
                String gpxData = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n<gpx>\n<trk>\n<trkseg>\n";

                if ((Waypoints != null) && (Waypoints.size() > 0))
                {
                    StringBuilder body = new StringBuilder();

                    for (tWaypoint wp : Waypoints)
                    {
                        body.append("<trkpt lon=\"" + wp.GeoX + "\" lat=\"" + wp.GeoY + "\"></trkpt>\n");
                    }

                    gpxData = gpxData + body.toString();
                }

                // The target is appended even when Waypoints is null, so the track always has at
                // least one point.
                gpxData = gpxData + "<trkpt lon=\"" + navigateToGeoX + "\" lat=\"" + navigateToGeoY + "\"></trkpt>\n";
                gpxData = gpxData + "</trkseg>\n</trk>\n</gpx>\n";

                Intent navigate = new Intent(Intent.ACTION_VIEW);
                navigate.setData(Uri.parse(navigateUrl));
                navigate.putExtra("data", gpxData);
                activity.startActivity(navigate);
            }


            // Builds pipe-separated longitude|latitude pairs, filtered by distance. For example, a
            // kept waypoint (14.4, 50.1) and a target (16.6, 49.2) give
            // coordinate|14.4|50.1|16.6|49.2|drive.
            if (Globals.NavigationType == Consts.cNavigationSygic)
            {
                String geoXY = "";

                if ((Waypoints != null) && (Waypoints.size() > 0))
                {
                    for (int i = 0; i < Waypoints.size(); i++)
                    {
                        tWaypoint wp = Waypoints.get(i);

                        double distance = Tools.GetAirDistance(currentGeoX, currentGeoY, wp.GeoX, wp.GeoY)*1000;

                        if (distance > minimumWaypointAirDistance)
                        {
                            geoXY = geoXY + wp.GeoX +"|" + wp.GeoY +"|";
                        }
                    }
                }

                geoXY = geoXY + navigateToGeoX +"|" + navigateToGeoY;

                navigateUrl = "com.sygic.aura://coordinate|" + geoXY + "|drive";

                Intent navigate = new Intent(Intent.ACTION_VIEW);
                navigate.setData(Uri.parse(navigateUrl));
                activity.startActivity(navigate);
            }


            if (Globals.NavigationType == Consts.cNavigationWaze) {
                // If no activity handles the link, the inner catch opens the market details URI
                // instead; an exception from that second start reaches the outer catch.
                try {
                    String uri = "https://waze.com/ul?ll=" + navigateToGeoY + "," + navigateToGeoX + "&navigate=yes";
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    activity.startActivity(intent);
                }catch(ActivityNotFoundException ex){
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
                    activity.startActivity(intent);
                }
            }


            // Uses an explicit action and package, with latitude and longitude passed as double
            // extras rather than in a URI.
            if (Globals.NavigationType == Consts.cNavigationYandex)
            {
                Intent intent = new Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP");
                intent.setPackage("ru.yandex.yandexnavi");
                intent.putExtra("lat_to", navigateToGeoY);
                intent.putExtra("lon_to", navigateToGeoX);
                activity.startActivity(intent);
            }

            Globals.Logger.Add(activity.getApplicationContext(), Globals.LogLogging, Consts.cTrafficLightIdGreen, MessageFormat.format(activity.getApplicationContext().getResources().getString(R.string.navigation_navigation_started), navigateUrl));
        }
        catch (Exception e)
        {
            Globals.Logger.Add(activity.getApplicationContext(), Globals.LogLogging, Consts.cTrafficLightIdRed, e.getMessage());
            toastError();
        }
    }


    /**
     * GetRouteWaypointsTask
     */
    private class GetRouteWaypointsTask extends AsyncTask<Integer, Void, Integer>
    {
        /**
         * Used both as the SOAP operation name and inside the quoted SOAPAction passed to call().
         */
        private static final String METHOD_NAME = "GetRouteWaypoints2";

        @Override
        protected Integer doInBackground(Integer... args)
        {
            // Set here on the worker thread, so a fix still queued before removeUpdates took
            // effect cannot start a second task once this runs.
            getRouteWaypointsTaskExecuted = true;

            SoapObject request = new SoapObject("http://webservice.riro.melnobex/", METHOD_NAME);

            request.addProperty("wsKey", Globals.GetWebServiceWSKey());
            request.addProperty("depotUserDefinedId", Globals.GetWebServiceDepotUserDefinedId());
            request.addProperty("vehicleUserDefinedId", Globals.Route.VehicleUserDefinedId);
            request.addProperty("geoXFrom", currentGeoX);
            request.addProperty("geoYFrom", currentGeoY);
            request.addProperty("geoXTo", navigateToGeoX);
            request.addProperty("geoYTo", navigateToGeoY);
            request.addProperty("detailed", Tools.NavigationTypeWithDetailedWaypoints());

            // SOAP 1.1 envelope; MarshalDouble is registered before the call so the double
            // coordinates in the request are handled by the serializer.
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);

            MarshalDouble marshalDouble = new MarshalDouble();
            marshalDouble.register(envelope);

            try
            {
                HttpTransportSE androidHttpTransport = new HttpTransportSE(Tools.GetWebServiceWSDL());

                // Start and end times bracket only the HTTP call; their difference in milliseconds
                // appears in the success log.
                long start = Calendar.getInstance().getTimeInMillis();

                androidHttpTransport.call("\"http://webservice.riro.melnobex/"+METHOD_NAME+"\"", envelope);

                long end = Calendar.getInstance().getTimeInMillis();

                // A fault is logged and toasted; Waypoints stays unchanged and navigation is not
                // started.
                if (envelope.bodyIn instanceof SoapFault)
                {
                    SoapFault fault = (SoapFault)envelope.bodyIn;
                    Globals.Logger.Add(activity.getApplicationContext(), Globals.LogLogging, Consts.cTrafficLightIdRed, MessageFormat.format(activity.getApplicationContext().getResources().getString(R.string.app_error), "GetRouteWaypointsTask -- " + fault.toString()));
                    activity.runOnUiThread(new Runnable() { public void run() { toastWebServiceError(); } });
                }
                else
                {
                    SoapObject body = (SoapObject) envelope.bodyIn;

                    // A null body produces no log, no toast and no navigation; only the dialog is
                    // dismissed below.
                    if (body != null)
                    {
                        SoapObject response = (SoapObject) body.getProperty("return");

                        // A missing or non-numeric CallResult throws, and the exception is handled
                        // by the catch below.
                        int callResult = Integer.parseInt(response.getPropertyAsString("CallResult"));
                        if (callResult == Consts.cWebServiceError_NoError)
                        {
                            // První vlastnost je CallResult, zbytek jsou waypointy
                            int waypointCount = response.getPropertyCount()-1;

                            // For example, a response with 4 properties holds CallResult at index
                            // 0 and waypoints at indices 1 to 3, so 3 waypoints are read.
                            if (waypointCount > 0)
                            {
                                Waypoints = new ArrayList<>();

                                for (int i = 0; i < waypointCount; i++)
                                {
                                    SoapObject subData = (SoapObject) response.getProperty(i+1);

                                    Waypoints.add(new tWaypoint(Double.parseDouble(subData.getPrimitivePropertyAsString("GeoX")), Double.parseDouble(subData.getPrimitivePropertyAsString("GeoY"))));
                                }
                            }

                            Globals.Logger.Add(activity.getApplicationContext(), Globals.LogLogging, Consts.cTrafficLightIdGreen, MessageFormat.format(activity.getApplicationContext().getResources().getString(R.string.navigation_calculate_waypoints_success), Tools.NumFormatter(end - start,0)));
                            // Posted to the UI thread because startNavigation starts activities
                            // and may show a toast.
                            activity.runOnUiThread(new Runnable() { public void run() { startNavigation(); } });
                        }
                        else
                        {
                            // Stored in the field before posting, because the runnable reads the
                            // field rather than a local value.
                            webServiceCallResult = callResult;
                            activity.runOnUiThread(new Runnable() { public void run() { toastWebServiceCallResult(); } });
                            Globals.Logger.Add(activity.getApplicationContext(), Globals.LogLogging, Consts.cTrafficLightIdRed, Tools.CallResult2Text(activity.getApplicationContext(),callResult));
                        }
                    }
                }
            }
            catch(Exception e)
            {
                Globals.Logger.Add(activity.getApplicationContext(), Globals.LogLogging, Consts.cTrafficLightIdRed, MessageFormat.format(activity.getApplicationContext().getResources().getString(R.string.app_error), e.getMessage()));
                activity.runOnUiThread(new Runnable() { public void run() { toastWebServiceError(); } });
            }

            // Reached after every outcome, including the exceptions caught above, so the waypoint
            // dialog is always closed once the request finishes.
            if (progressDialog != null)
            {
                progressDialog.dismiss();
                progressDialog = null;
            }

            return 0;
        }
    }


    /**
     * třída GPSLocationListener
     */
    private class GPSLocationListener implements LocationListener
    {
        @Override
        public void onLocationChanged(Location location)
        {
            // Fixes are ignored while the task has already started or while reported accuracy is
            // worse than Consts.cGPSPositionAcceptableAccuracy; the dialog then stays up until a
            // better fix arrives or the user cancels.
            if ((location != null) && (!getRouteWaypointsTaskExecuted) && (location.getAccuracy() <= Consts.cGPSPositionAcceptableAccuracy))
            {
                currentGeoX = location.getLongitude();
                currentGeoY = location.getLatitude();

                try
                {
                    // Updates are stopped before the request starts, so no further fixes are
                    // processed for this call.
                    locationManager.removeUpdates(locationListener);

                    if (progressDialog != null)
                    {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }

                    // The three-argument show is not cancelable, so once the request is running
                    // the user cannot dismiss the dialog.
                    progressDialog = ProgressDialog.show(activity, "", activity.getApplicationContext().getResources().getString(R.string.navigation_calculating_waypoints));

                    GetRouteWaypointsTask getRouteWaypointsTask = new GetRouteWaypointsTask();
                    getRouteWaypointsTask.execute();
                }
                catch (SecurityException e)
                {
                    Globals.Logger.Add(activity.getApplicationContext(), Globals.LogLogging, Consts.cTrafficLightIdRed, MessageFormat.format(activity.getApplicationContext().getResources().getString(R.string.app_error), e.getMessage()));
                }
            }
        }

        /**
         * These callbacks are empty; if GPS is disabled, the dialog stays until the user cancels
         * it.
         */
        @Override
        public void onProviderDisabled(String provider) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    }

}
