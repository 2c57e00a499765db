/*
 * Shows a route map image fetched from a SOAP web service and lets the user pan, zoom and hand the
 * route to a navigation app. Every map change goes through drawMap, which shows a progress dialog
 * and starts GetMapTask. The task sends the current center, zoom level, view size and all route
 * coordinates, then stores the returned bounds, zoom level, bitmap and waypoints in the activity's
 * fields. Zoom and drag compute the next center from those stored bounds, so they rely on an
 * earlier successful load. The first load waits for window focus because the image view's size is
 * only known after layout.
 */
package com.melnobex.riromobile.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.melnobex.riromobile.R;
import com.melnobex.riromobile.globals.Consts;
import com.melnobex.riromobile.globals.Globals;
import com.melnobex.riromobile.globals.Tools;
import com.melnobex.riromobile.types.tStop;
import com.melnobex.riromobile.types.tWaypoint;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class MapActivity extends AppCompatActivity {

    /**
     * Holds a failing CallResult from the service so toastWebServiceCallResult can show it on the
     * UI thread; it is set only when the call returns an error code.
     */
    private int webServiceCallResult = -1;

    private ProgressDialog progressDialog = null;
    private Context progressDialogContext = null;
    /**
     * True from drawMap until GetMapTask finishes; while set, onTouchEvent ignores every gesture.
     */
    private boolean mapLoading = false;

    /**
     * Waypoints from the last successful load, used as GPX track points in onNavigateClick; they
     * stay null until a load succeeds.
     */
    private List<tWaypoint> waypoints = null;
    private Bitmap map = null;

    /**
     * Both -1 until onWindowFocusChanged measures the image view; that pair of -1 values is what
     * triggers the first load.
     */
    private int mapWidth = -1;
    private int mapHeight = -1;

    /**
     * The cNoGeocode sentinel is sent as the center until a zoom or drag computes a real one.
     */
    private double centerX = Consts.cNoGeocode;
    private double centerY = Consts.cNoGeocode;
    /**
     * -1 until the service returns a zoom level; after each successful load it is overwritten with
     * the server's value.
     */
    private int zoomLevel = -1;

    /**
     * Geographic bounds of the current bitmap as returned by the service; Zoom and the drag math
     * read them.
     */
    private double topLeftX = Consts.cNoGeocode;
    private double topLeftY = Consts.cNoGeocode;
    private double bottomRightX = Consts.cNoGeocode;
    private double bottomRightY = Consts.cNoGeocode;

    /**
     * Drag state: the start coordinates are -1 when no drag is active and hold the touch-down
     * position during one.
     */
    private boolean mapDragging = false;
    private float mapDraggingStartX = -1;
    private float mapDraggingStartY = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_map);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setIcon(R.drawable.ic_launcher);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);

        ((Button)findViewById(R.id.bNavigate)).setEnabled(Tools.NavigationTypeForWholeRoute());

        // An Activity context is kept for ProgressDialog.show, because a dialog needs an activity
        // window and not the application context.
        progressDialogContext = this;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Runs only while both sizes are still -1, so later focus changes do not trigger new
        // loads.
        if (mapWidth==-1 && mapHeight==-1){
            ImageView ivMap = findViewById(R.id.ivMap);

            mapWidth = ivMap.getWidth();
            mapHeight = ivMap.getHeight();

            drawMap();
        }
    }

    public void onZoomInClick(View v) {
        Zoom(true);
    }

    public void onZoomOutClick(View v) {
        Zoom(false);
    }

    private void Zoom(boolean zoomIn) {
        // The new center is the midpoint of the last returned bounds, so zooming keeps the visible
        // center. Example: bounds X 10.0 to 10.8 give centerX 10.4.
        centerX = (topLeftX + bottomRightX) / 2;
        centerY = (topLeftY + bottomRightY) / 2;

        // The current level is passed in, so the helper steps from it; before the first load it
        // receives -1.
        zoomLevel = Tools.GetZoomLevel(Globals.MapProviderId, zoomIn, zoomLevel);

        drawMap();
    }

    public void onDefaultClick(View v) {
        // Both coordinates go back to the cNoGeocode sentinel, so the next request sends the same
        // center as the first load; zoomLevel is left unchanged.
        centerX = Consts.cNoGeocode;
        centerY = Consts.cNoGeocode;

        drawMap();
    }

    public void onNavigateClick(View v) {
        try {
            // Only OsmAnd is handled here. For any other type, only the log line below runs.
            String packageName = "";

            if (Globals.NavigationType == Consts.cNavigationOsmAnd) {
                // This value is used only in the log message below; the intent sets its own URI.
                packageName = "osmand.api://show_gpx";

                String gpx = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n" +
                        "<gpx>\n";

                for (int i = 0; i < Globals.Route.Stops.size(); i++) {
                    tStop stop = Globals.Route.Stops.get(i);

                    // Latitude comes from GeoY and longitude from GeoX; desc is the 1-based stop
                    // number, and the name is HTML-encoded so quotes and ampersands in stop names
                    // keep the XML well formed.
                    gpx += "<wpt lat=\"" + stop.GeoY + "\" lon=\"" + stop.GeoX + "\">\n" +
                            "<desc>" + (i + 1) + "</desc>\n" +
                            "<name>" + TextUtils.htmlEncode(stop.Name + " (" + stop.GetAddress() + ")") + "</name>\n" +
                            "</wpt>\n";
                }

                gpx += "<trk>\n" +
                        "<trkseg>\n";

                // With no waypoints loaded yet, the track segment is written empty and only the
                // stop points are shared.
                if (waypoints != null && waypoints.size() > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (tWaypoint waypoint : waypoints)
                        sb.append("<trkpt lon=\"" + waypoint.GeoX + "\" lat=\"" + waypoint.GeoY + "\"></trkpt>\n");

                    gpx += sb.toString();
                }

                gpx += "</trkseg>\n" +
                        "</trk>\n" +
                        "</gpx>\n";

                Intent shareIntent = new Intent(Intent.ACTION_VIEW);
                shareIntent.setData(Uri.parse("osmand.api://show_gpx"));
                // The whole GPX document travels as an intent extra named "data" rather than as a
                // file.
                shareIntent.putExtra("data", gpx);
                startActivity(shareIntent);
            }

            Globals.Logger.Add(getApplicationContext(), Globals.LogLogging, Consts.cTrafficLightIdGreen, MessageFormat.format(getApplicationContext().getResources().getString(R.string.navigation_navigation_started), packageName));
        }
        catch (Exception e) {
            // Any failure while building the GPX or starting the activity is logged and reported
            // with the generic error toast.
            Globals.Logger.Add(getApplicationContext(), Globals.LogLogging, Consts.cTrafficLightIdRed, e.getMessage());
            toastWebServiceError();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Gestures are ignored while a load is running, but true is still returned, so the event
        // is always consumed.
        if(!mapLoading) {
            float eventX = event.getX();
            float eventY = event.getY();

            switch (event.getAction()){
                case MotionEvent.ACTION_UP:
                    if (mapDragging) {
                        double startTopLeftX = topLeftX;
                        double startTopLeftY = topLeftY;
                        double startBottomRightX = bottomRightX;
                        double startBottomRightY = bottomRightY;

                        // Pixel offsets are scaled to map units by the bounds span over the view
                        // size. Example: a span of 0.8 over 800 px is 0.001 per px, so dragging
                        // from x=500 to x=400 gives addX 0.1 and moves the center east. Y is
                        // inverted because screen Y grows downward while topLeftY is greater than
                        // bottomRightY.
                        double addX = (mapDraggingStartX - eventX) * (startBottomRightX - startTopLeftX) / mapWidth; // image.width --> bottomRight.X - topLeft.X
                        double addY = (eventY - mapDraggingStartY) * (startTopLeftY - startBottomRightY) / mapHeight; // image.height --> topLeft.Y - bottomRight.Y

                        // The average of the shifted corners equals the old center plus the
                        // offset; that point becomes the new center for the reload.
                        double middleX1 = (startTopLeftX + addX + (startBottomRightX + addX)) / 2;
                        double middleY1 = (startTopLeftY + addY + (startBottomRightY + addY)) / 2;

                        centerX = middleX1;
                        centerY = middleY1;

                        mapDragging = false;

                        mapDraggingStartX = -1;
                        mapDraggingStartY = -1;

                        drawMap();
                    }

                    break;
                // Only the first down event of a drag records the start point; the fields are
                // reset on the matching up event.
                case MotionEvent.ACTION_DOWN:
                    if (!mapDragging) {
                        mapDragging = true;

                        mapDraggingStartX = eventX;
                        mapDraggingStartY = eventY;
                    }

                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mapDragging) {
                        ImageView imageView = findViewById(R.id.ivMap);

                        // Scrolling the view moves the old bitmap as live feedback; GetMapTask
                        // scrolls it back to 0,0 when the new image arrives.
                        imageView.scrollTo((int)(mapDraggingStartX - eventX), (int)(mapDraggingStartY - eventY));
                    }

                    break;
                default:
                    break;
            }
        }

        return true;
    }

    private void drawMap() {
        // Set before the task starts, so touches are blocked for the whole load.
        mapLoading = true;
        progressDialog = ProgressDialog.show(progressDialogContext, "", getApplicationContext().getResources().getString(R.string.activity_map_loading_map));

        new GetMapTask().execute();
    }

    private void toastWebServiceError() {
        Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.app_error_check_log), Toast.LENGTH_LONG).show();
    }

    private void toastWebServiceCallResult() {
        // Nothing is shown for the no-error code; any other code is turned into text by
        // Tools.CallResult2Text.
        if (webServiceCallResult != Consts.cWebServiceError_NoError) {
            Toast.makeText(getApplicationContext(), Tools.CallResult2Text(getApplicationContext(), webServiceCallResult), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Performs one map request per run. The bounds, zoom level, bitmap and waypoints are written
     * to the activity's fields only when CallResult is the no-error code; on any failure the
     * previous values stay.
     */
    private class GetMapTask extends AsyncTask<Integer, Void, Integer> {
        private static final String METHOD_NAME = "GetMapWithRoute2";

        @Override
        protected Integer doInBackground(Integer... params) {
            SoapObject request = new SoapObject("http://webservice.riro.melnobex/", METHOD_NAME);
            request.addProperty("wsKey", Globals.GetWebServiceWSKey());
            request.addProperty("depotUserDefinedId", Globals.GetWebServiceDepotUserDefinedId());
            request.addProperty("vehicleUserDefinedId", Globals.Route.VehicleUserDefinedId);
            request.addProperty("centerX", Double.toString(centerX));
            request.addProperty("centerY", Double.toString(centerY));
            request.addProperty("zoomLevel", Integer.toString(zoomLevel));
            request.addProperty("width", mapWidth);
            request.addProperty("height", mapHeight);
            request.addProperty("truckattributesvisible", false);
            // The service is asked for route waypoints only when the chosen navigation type works
            // on the whole route, which also decides whether the Navigate button is enabled.
            request.addProperty("waypointsIncluded", Tools.NavigationTypeForWholeRoute());
            request.addProperty("detailedWaypoints", Tools.NavigationTypeWithDetailedWaypoints());
            request.addProperty("routeWidth", 3);
            // Three routeColor values are added in this order, so the service receives them as one
            // repeated property.
            request.addProperty("routeColor", 141);
            request.addProperty("routeColor", 109);
            request.addProperty("routeColor", 215);
            request.addProperty("firstAndLastCoordinatesAreDepot", true);

            // One description per stop, in route order; the depot entries added below get no
            // description.
            for (int i = 0; i < Globals.Route.Stops.size(); i++) {
                request.addProperty("descriptions", Globals.Route.Stops.get(i).City);
            }

            // Coordinates are sent as a flat X, Y list: the depot, every stop, then the depot
            // again, matching firstAndLastCoordinatesAreDepot. Example: two stops give 8 values
            // and 2 descriptions.
            request.addProperty("coordinates", Double.toString(Globals.Route.DepotGeoX));
            request.addProperty("coordinates", Double.toString(Globals.Route.DepotGeoY));

            for (int i = 0; i < Globals.Route.Stops.size(); i++) {
                tStop stop = Globals.Route.Stops.get(i);

                request.addProperty("coordinates", Double.toString(stop.GeoX));
                request.addProperty("coordinates", Double.toString(stop.GeoY));
            }

            request.addProperty("coordinates", Double.toString(Globals.Route.DepotGeoX));
            request.addProperty("coordinates", Double.toString(Globals.Route.DepotGeoY));

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
            envelope.setOutputSoapObject(request);

            try {
                HttpTransportSE androidHttpTransport = new HttpTransportSE(Tools.GetWebServiceWSDL());

                // Wall-clock time around the call; the difference in milliseconds goes into the
                // success log below.
                long dt1 = Calendar.getInstance().getTimeInMillis();
                androidHttpTransport.call("\"http://webservice.riro.melnobex/" + METHOD_NAME + "\"", envelope);
                long dt2 = Calendar.getInstance().getTimeInMillis();

                // A SOAP fault is logged and reported with the generic error toast, and no map
                // fields change.
                if (envelope.bodyIn instanceof SoapFault) {
                    Globals.Logger.Add(getApplicationContext(), Globals.LogLogging, Consts.cTrafficLightIdRed, MessageFormat.format(getApplicationContext().getResources().getString(R.string.app_error), "GetMapTask -- " + ((SoapFault)envelope.bodyIn).toString()));

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            toastWebServiceError();
                        }
                    });
                }
                else {
                    SoapObject inSoap = (SoapObject)envelope.bodyIn;

                    if (inSoap != null) {
                        SoapObject riroMapResult = (SoapObject)inSoap.getProperty("return");
                        int callResult = Integer.parseInt(riroMapResult.getPropertyAsString("CallResult"));

                        if (callResult == Consts.cWebServiceError_NoError) {
                            SoapObject mapResult = (SoapObject)riroMapResult.getProperty("MapResult");

                            // The stored zoom level and bounds replace the old ones, so the next
                            // zoom or drag starts from the image now shown.
                            zoomLevel = Integer.parseInt(mapResult.getPropertyAsString("ZoomLevel"));
                            topLeftX = Double.parseDouble(mapResult.getPropertyAsString("TopLeftX"));
                            topLeftY = Double.parseDouble(mapResult.getPropertyAsString("TopLeftY"));
                            bottomRightX = Double.parseDouble(mapResult.getPropertyAsString("BottomRightX"));
                            bottomRightY = Double.parseDouble(mapResult.getPropertyAsString("BottomRightY"));

                            // The image comes as a Base64 string; an undecodable byte array makes
                            // decodeByteArray return null, and that null is shown.
                            byte[] byteArrayImage = Base64.decode(mapResult.getProperty("Image").toString(), Base64.DEFAULT);
                            map = BitmapFactory.decodeByteArray(byteArrayImage, 0, byteArrayImage.length);

                            // View updates must run on the UI thread, so the bitmap is set through
                            // runOnUiThread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ImageView ivMap = findViewById(R.id.ivMap);

                                    ivMap.scrollTo(0, 0);
                                    ivMap.setImageBitmap(map);
                                }
                            });

                            // The first two properties are CallResult and MapResult, the rest are waypoints
                            waypoints = new ArrayList<>();
                            int waypointsCount = riroMapResult.getPropertyCount() - 2;
                            for (int i = 0; i < waypointsCount; i++) {
                                SoapObject stopItem = (SoapObject)riroMapResult.getProperty(i + 2);

                                waypoints.add(new tWaypoint(
                                        Double.parseDouble(stopItem.getPropertyAsString("GeoX")),
                                        Double.parseDouble(stopItem.getPropertyAsString("GeoY"))
                                ));
                            }
                        }
                        else {
                            // Stored in the field because the UI-thread runnable reads it from
                            // there.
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
                    else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }

                    // Logged whenever the body is not a fault, including when the service returned
                    // an error code.
                    Globals.Logger.Add(getApplicationContext(), Globals.LogLogging, Consts.cTrafficLightIdGreen, MessageFormat.format(getApplicationContext().getResources().getString(R.string.activity_map_loading_map_success), Tools.NumFormatter(dt2 - dt1, 0)));
                }
            }
            catch(Exception e) {
                Globals.Logger.Add(getApplicationContext(), Globals.LogLogging, Consts.cTrafficLightIdRed, MessageFormat.format(getApplicationContext().getResources().getString(R.string.app_error), e.getMessage()));

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toastWebServiceError();
                    }
                });
            }

            // The dialog is closed and mapLoading cleared after every outcome, so touch panning
            // works again even after a failed load.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            mapLoading = false;

            return 0;
        }
    }

}
