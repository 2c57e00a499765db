/*
 * Loads the driver's planned routes from a SOAP web service into a list and, when a route is
 * tapped, loads that route's stops and opens StopsActivity. The routes, the row maps shown by the
 * list and the chosen route all live in Globals, so they outlive this activity. Routes load on
 * their own only the first time, when none are held yet and credentials are present; after that
 * they load only on request. Each web call runs in an AsyncTask. The task posts toasts and list
 * updates through runOnUiThread, writes red or green log lines, and finally clears progressDialog,
 * which acts as the busy flag that lets only one request run at a time.
 */
package com.melnobex.riromobile.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.melnobex.riromobile.R;
import com.melnobex.riromobile.adapters.RoutesAdapter;
import com.melnobex.riromobile.globals.Consts;
import com.melnobex.riromobile.globals.Globals;
import com.melnobex.riromobile.globals.Tools;
import com.melnobex.riromobile.types.tOrder;
import com.melnobex.riromobile.types.tOrderItem;
import com.melnobex.riromobile.types.tRoute;
import com.melnobex.riromobile.types.tRouteItem;
import com.melnobex.riromobile.types.tStop;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class RoutesActivity extends AppCompatActivity {
    /**
     * Holds the last non-zero CallResult returned by a task, so that toastWebServiceCallResult can
     * turn it into text on the UI thread. It is set in the background just before that toast is
     * posted, and it starts at -1.
     */
    private int webServiceCallResult = -1;
    /**
     * Non-null while a task is running. loadRoutes and the item click handler do nothing while it
     * is set, so a second request cannot start until the running task clears it at the end of
     * doInBackground.
     */
    private ProgressDialog progressDialog = null;
    /**
     * The activity itself, kept so that the anonymous click listener, where this means the
     * listener, can hand a window context to ProgressDialog.show.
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
        setContentView(R.layout.activity_routes);

        // Define icon
        getSupportActionBar().setIcon(R.drawable.ic_launcher);
        // Shows both the title and the home icon that was set on the line above.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);
        // Must be set before any click or load can call ProgressDialog.show.
        progressDialogContext = this;

        // Show routes
        if (Globals.RoutesListViewList==null)
            Globals.RoutesListViewList = new ArrayList<HashMap<String, String>>();
        // The adapter maps each row's title, subtitle and comment keys onto the three text views
        // of the row layout. It wraps the same list object that GetPlannedRoutesTask later clears
        // and refills, so that list is only changed in place and never replaced. Because both are
        // kept in Globals, a recreated activity shows the earlier rows again without a new call.
        if (Globals.RoutesListViewAdapter==null)
            Globals.RoutesListViewAdapter =
                    new RoutesAdapter(getApplicationContext(), Globals.RoutesListViewList,
                            R.layout.layout_listview_three_lines,
                            new String[] {"title", "subtitle", "comment"},
                            new int[] {R.id.title, R.id.subtitle, R.id.comment});
        ListView lvRoutes = findViewById(R.id.lvRoutes);
        lvRoutes.setAdapter(Globals.RoutesListViewAdapter);
        // Tapping a row opens the stops of that route, reading them from the service the first
        // time.
        lvRoutes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int i, long id) {
                // Taps are ignored while a request is running.
                if (progressDialog==null) {
                    // Position i indexes Globals.Routes directly. This works because
                    // Globals.Routes and the row list are replaced together on the UI thread, in
                    // the same order.
                    Globals.Route = Globals.Routes.get(i);
                    // Stops are read once per route and then reused. Freshly loaded routes carry
                    // null Stops, and an empty list is read again on the next tap.
                    if (Globals.Route.Stops==null||Globals.Route.Stops.size()==0) {
                        // The dialog is assigned before the task starts, so the busy flag is
                        // already set when the task runs.
                        progressDialog = ProgressDialog.show(progressDialogContext, "",
                                getApplicationContext().getResources().getString(R.string.activity_routes_reading_stops));
                        new GetPlannedRouteTask().execute();
                    } else {
                        // Stops are already cached, so no web call is needed.
                        startStopsActivity();
                    }
                }
            }
        });

        // Set title
        setTitle(Globals.GetLabel());

        // Load data
        if (Globals.Routes==null&&Globals.CredentialsPopulated())
            loadRoutes();
    }

    // ***************************************************************
    //
    //                      ON CREATE OPTIONS MENU
    //
    // ***************************************************************

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true lets the inflated menu be shown.
        getMenuInflater().inflate(R.menu.activity_routes, menu);
        return true;
    }

    // ***************************************************************
    //
    //                         ON LOAD CLICK
    //
    // ***************************************************************

    public void onLoadClick(View v) {
        // Public, with a View parameter, so it can act as a click handler. It asks for a fresh
        // route list; loadRoutes ignores the request if one is already running.
        loadRoutes();
    }

    // ***************************************************************
    //
    //                          LOAD ROUTES
    //
    // ***************************************************************

    private void loadRoutes() {
        // Only one request runs at a time; a second call while the dialog is up does nothing.
        if (progressDialog==null) {
            // The dialog is set before the task starts, so the busy flag is up as soon as the task
            // is running.
            progressDialog = ProgressDialog.show(progressDialogContext, "",
                    getApplicationContext().getResources().getString(R.string.activity_routes_reading_routes));
            new GetPlannedRoutesTask().execute();
        }
    }

    // ***************************************************************
    //
    //                       START STOPS ACTIVITY
    //
    // ***************************************************************

    private void startStopsActivity() {
        // No extras are passed; the chosen route stays in Globals.Route.
        Intent intent = new Intent(getApplicationContext(), StopsActivity.class);
        startActivity(intent);
    }

    // ***************************************************************
    //
    //                           TOAST
    //
    // ***************************************************************

    private void toastWebServiceError() {
        // Generic failure message; the details were written to the log by the caller.
        Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.app_error_check_log), Toast.LENGTH_LONG).show();
    }

    /**
     * Shows the text for the stored CallResult. Shows nothing when it equals the no-error code.
     */
    private void toastWebServiceCallResult() {
        if (webServiceCallResult!=Consts.cWebServiceError_NoError)
            Toast.makeText(getApplicationContext(), Tools.CallResult2Text(getApplicationContext(), webServiceCallResult), Toast.LENGTH_LONG).show();
    }

    /**
     * Shown when the routes call returned zero route rows or a null body.
     */
    private void toastWebServiceNoRoutesLoaded() {
        Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.activity_routes_load_routes_no_routes_loaded), Toast.LENGTH_LONG).show();
    }

    /**
     * Shown when the stops call returned zero stop rows or a null body.
     */
    private void toastWebServiceNoStopsLoaded() {
        Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.activity_routes_load_stops_no_stops_loaded), Toast.LENGTH_LONG).show();
    }

    // ***************************************************************
    //
    //                       TASK GetPlannedRoute
    //
    // ***************************************************************

    private class GetPlannedRouteTask extends AsyncTask<Integer, Void, Integer> {
        // Web service variables
        private static final String METHOD_NAME = "GetPlannedRoute2";

        /**
         * Reads the stops of Globals.Route, which the click handler set before starting this task,
         * and turns them into tStop objects with their orders.
         */
        protected Integer doInBackground(Integer... args) {
            // Create request
            SoapObject request = new SoapObject("http://webservice.riro.melnobex/", METHOD_NAME);
            request.addProperty("wsKey", Globals.GetWebServiceWSKey());
            request.addProperty("depotUserDefinedId", Globals.GetWebServiceDepotUserDefinedId());
            // Only the route id and the account keys identify the request; the dates used to pick
            // the route are not sent again.
            request.addProperty("routeId", Globals.Route.Id);

            // Create envelope
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // The request becomes the SOAP 1.1 body of the outgoing envelope.
            envelope.setOutputSoapObject(request);

            // Get data
            try {
                // The endpoint address comes from Tools each time, so a changed setting applies to
                // the next call.
                HttpTransportSE transport = new HttpTransportSE(Tools.GetWebServiceWSDL());
                // t and d measure how long the call took in milliseconds; d is written into the
                // success log line.
                long t = Calendar.getInstance().getTimeInMillis();
                // The SOAPAction value is sent wrapped in double quotes.
                transport.call("\"http://webservice.riro.melnobex/" + METHOD_NAME + "\"", envelope);
                long d = Calendar.getInstance().getTimeInMillis() - t;
                // A SOAP fault is logged and shown as a generic error, and Stops is left
                // untouched.
                if (envelope.bodyIn instanceof SoapFault) {
                    Globals.Logger.Add(getApplicationContext(), Globals.LogLogging, Consts.cTrafficLightIdRed,
                            MessageFormat.format(getApplicationContext().getResources().getString(R.string.app_error), "GetPlannedRouteTask -- " + ((SoapFault)envelope.bodyIn).toString()));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            toastWebServiceError();
                        }
                    });
                } else {
                    // Analyze response
                    SoapObject response = (SoapObject)envelope.bodyIn;
                    // A null body counts as no stops.
                    if (response!=null) {
                        // Every field is read from the return object. CallResult is parsed first,
                        // and a non-numeric value throws into the catch below.
                        SoapObject data = (SoapObject)response.getProperty("return");
                        int callResult = Integer.parseInt(data.getPropertyAsString("CallResult"));
                        if (callResult==Consts.cWebServiceError_NoError) {
                            tStop stop = null;
                            SoapObject info, orders, ordersWithItems;
                            // The old stop list is replaced before any row is read. Since it is
                            // then non-null, StopsActivity opens even if zero rows follow.
                            Globals.Route.Stops = new ArrayList<tStop>();
                            // Property 0 is treated as the result code and every later property as
                            // one stop row. For example, 4 properties give 3 rows, read at indexes
                            // 1 to 3.
                            int stops = data.getPropertyCount()-1;
                            if (stops==0)
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        toastWebServiceNoStopsLoaded();
                                    }
                                });
                            else {
                                // Consecutive rows for the same location and stop number are merged into one stop
                                for (int s=0; s<stops; s++) {
                                    info = (SoapObject)data.getProperty(s+1);
                                    // A row is compared only with the stop just before it. So rows
                                    // for locations A, A, B, A give three stops: A, B and then A
                                    // again.
                                    if (stop==null||
                                            (!stop.LocationUserDefinedId.equals(info.getPropertyAsString("LocationUserDefinedId"))||
                                             stop.StopNo!=Integer.parseInt(info.getPropertyAsString("StopNo")))) {
                                        // The first row of a stop supplies its address, position
                                        // and time window fields. Later rows for the same stop
                                        // only widen its times and add orders.
                                        stop = new tStop();
                                        // The stop's Id is filled from LocationId, not from a stop
                                        // number.
                                        stop.Id = Integer.parseInt(info.getPropertyAsString("LocationId"));
                                        stop.LocationUserDefinedId = info.getPrimitivePropertyAsString("LocationUserDefinedId");
                                        stop.StopNo = Integer.parseInt(info.getPropertyAsString("StopNo"));
                                        stop.GeoX = Double.parseDouble(info.getPropertyAsString("GeoX"));
                                        stop.GeoY = Double.parseDouble(info.getPropertyAsString("GeoY"));
                                        stop.Km = Double.parseDouble(info.getPropertyAsString("Km"));
                                        stop.Name = info.getPrimitivePropertyAsString("Name");
                                        stop.Street = info.getPrimitivePropertyAsString("Street");
                                        stop.HouseNumber = info.getPrimitivePropertyAsString("HouseNumber");
                                        stop.Postcode = info.getPrimitivePropertyAsString("PostCode");
                                        stop.City = info.getPrimitivePropertyAsString("City");
                                        stop.Country = info.getPrimitivePropertyAsString("Country");
                                        stop.Mail = info.getPrimitivePropertyAsString("Mail");
                                        stop.Phone = info.getPrimitivePropertyAsString("Phone");
                                        stop.LocationComment = info.getPrimitivePropertyAsString("LocationComment");
                                        stop.LocationComment2 = info.getPrimitivePropertyAsString("LocationComment2");
                                        stop.WaitingTime = Integer.parseInt(info.getPropertyAsString("WaitingTime"));
                                        stop.ArrivalTime = Integer.parseInt(info.getPropertyAsString("ArrivalTime"));
                                        stop.DepartureTime = Integer.parseInt(info.getPropertyAsString("DepartureTime"));
                                        stop.TW1F = Integer.parseInt(info.getPropertyAsString("TW1F"));
                                        stop.TW1T = Integer.parseInt(info.getPropertyAsString("TW1T"));
                                        stop.TW2F = Integer.parseInt(info.getPropertyAsString("TW2F"));
                                        stop.TW2T = Integer.parseInt(info.getPropertyAsString("TW2T"));
                                        // Each row adds exactly one order, so a stop merged from n
                                        // rows ends with n orders.
                                        stop.Orders = new ArrayList<tOrder>();
                                        tOrder ord = new tOrder();
                                        ord.UserDefinedId = info.getPrimitivePropertyAsString("OrderUserDefinedId");
                                        ord.Comment = info.getPrimitivePropertyAsString("OrderComment");
                                        ord.Activities = info.getPrimitivePropertyAsString("Activities");
                                        ord.PopulateActivityGroups(getApplicationContext());
                                        ord.OrderItems = new ArrayList<tOrderItem>();
                                        // The items of the order are nested under
                                        // OrdersWithItemsAndUnits, one unit description and
                                        // quantity each.
                                        orders = (SoapObject)info.getProperty("OrdersWithItemsAndUnits");
                                        for (int o=0; o<orders.getPropertyCount(); o++) {
                                            tOrderItem item = new tOrderItem();
                                            ordersWithItems = (SoapObject) orders.getProperty(o);
                                            item.UnitDescription = ordersWithItems.getPrimitivePropertyAsString("UnitDescription");
                                            item.Quantity = Double.parseDouble(ordersWithItems.getPropertyAsString("Quantity"));
                                            ord.OrderItems.add(item);
                                        }
                                        stop.Orders.add(ord);
                                        // Each stop keeps a reference back to its route.
                                        stop.Route = Globals.Route;
                                        Globals.Route.Stops.add(stop);
                                    } else {
                                        // The merged stop spans all its rows: the longest wait,
                                        // the earliest arrival and the latest departure. For
                                        // example, arrivals of 480 and 470 give 470.
                                        stop.WaitingTime = Math.max(stop.WaitingTime, Integer.parseInt(info.getPropertyAsString("WaitingTime")));
                                        stop.ArrivalTime = Math.min(stop.ArrivalTime, Integer.parseInt(info.getPropertyAsString("ArrivalTime")));
                                        stop.DepartureTime = Math.max(stop.DepartureTime, Integer.parseInt(info.getPropertyAsString("DepartureTime")));
                                        // This row repeats a stop already started, so only its
                                        // order is added.
                                        tOrder ord = new tOrder();
                                        ord.UserDefinedId = info.getPrimitivePropertyAsString("OrderUserDefinedId");
                                        ord.Comment = info.getPrimitivePropertyAsString("OrderComment");
                                        ord.Activities = info.getPrimitivePropertyAsString("Activities");
                                        ord.PopulateActivityGroups(getApplicationContext());
                                        ord.OrderItems = new ArrayList<tOrderItem>();
                                        orders = (SoapObject)info.getProperty("OrdersWithItemsAndUnits");
                                        for (int o=0; o<orders.getPropertyCount(); o++) {
                                            tOrderItem item = new tOrderItem();
                                            ordersWithItems = (SoapObject) orders.getProperty(o);
                                            item.UnitDescription = ordersWithItems.getPrimitivePropertyAsString("UnitDescription");
                                            item.Quantity = Double.parseDouble(ordersWithItems.getPropertyAsString("Quantity"));
                                            ord.OrderItems.add(item);
                                        }
                                        stop.Orders.add(ord);
                                    }
                                }
                                // Runs once after all stops and orders are in place. It is skipped
                                // when zero rows were returned.
                                Globals.Route.UpdateCalculatedFields();
                            }
                        } else {
                            // Stored so the UI-thread toast can read the code.
                            webServiceCallResult = callResult;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    toastWebServiceCallResult();
                                }
                            });
                            // The error text is also logged in red.
                            Globals.Logger.Add(getApplicationContext(), Globals.LogLogging, Consts.cTrafficLightIdRed, Tools.CallResult2Text(getApplicationContext(), callResult));
                        }
                    } else
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                toastWebServiceNoStopsLoaded();
                            }
                        });
                    // Reached for every reply that is not a fault. That includes a non-zero
                    // CallResult, zero rows and a null body, so the success line is written in all
                    // those cases. StopsActivity starts once a stop list was read, even an empty
                    // one.
                    Globals.Logger.Add(getApplicationContext(), Globals.LogLogging, Consts.cTrafficLightIdGreen,
                            MessageFormat.format(getApplicationContext().getResources().getString(R.string.activity_routes_load_stops_success), Tools.NumFormatter(d, 0)));
                    // On a non-zero CallResult or a null body, Stops keeps its earlier value. That
                    // value is null for a route never read, so nothing opens, but a route whose
                    // last read gave an empty list opens again.
                    if (Globals.Route.Stops!=null)
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                startStopsActivity();
                            }
                        });
                }
            } catch (Exception e) {
                // Network, parse and cast failures all end here. Only the exception message is
                // logged, and Stops may be partly filled if parsing failed midway.
                Globals.Logger.Add(getApplicationContext(), Globals.LogLogging, Consts.cTrafficLightIdRed,
                        MessageFormat.format(getApplicationContext().getResources().getString(R.string.app_error), e.getMessage()));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toastWebServiceError();
                    }
                });
            }
            // Runs after every outcome, exceptions included, so the busy flag is always cleared
            // and the list accepts taps again.
            if (progressDialog!=null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            return 0;
        }
    }

    // ***************************************************************
    //
    //                      TASK GetPlannedRoutes
    //
    // ***************************************************************

    private class GetPlannedRoutesTask extends AsyncTask<Integer, Void, Integer> {
        // Web service variables
        private static final String METHOD_NAME = "GetPlannedRoutes2";

        /**
         * Reads the planned routes for the configured depot, driver and vehicle within a date
         * window, then swaps them into Globals on the UI thread.
         */
        protected Integer doInBackground(Integer... args) {
            // Get dates (upper bound is one year ahead)
            Calendar cal = Calendar.getInstance();
            // The dates are integers in the form yyyymmdd, and MONTH is zero-based, hence the +1.
            // For March 5 of year Y, dateTo is (Y+1)*10000 + 300 + 5.
            int dateTo = (cal.get(Calendar.YEAR)+1)*10000+(cal.get(Calendar.MONTH)+1)*100+cal.get(Calendar.DAY_OF_MONTH);
            // routesAge is the number of days to look back. When it is empty, dateFrom is today. A
            // non-numeric value throws into the catch below.
            String routesAge = Tools.GetParameterValue("routesAge", Globals.Setup.Other);
            if (routesAge.length()>0)
                cal.add(Calendar.DATE,-Integer.parseInt(routesAge));
            // Computed after the subtraction, so Calendar carries the month and year over. For
            // example, 7 days back from March 5 gives the end of February.
            int dateFrom = cal.get(Calendar.YEAR)*10000+(cal.get(Calendar.MONTH)+1)*100+cal.get(Calendar.DAY_OF_MONTH);

            // Create request
            SoapObject request = new SoapObject("http://webservice.riro.melnobex/", METHOD_NAME);
            request.addProperty("wsKey", Globals.GetWebServiceWSKey());
            request.addProperty("depotUserDefinedId", Globals.GetWebServiceDepotUserDefinedId());
            // Driver and vehicle ids narrow the routes to this device's settings.
            request.addProperty("driverUserDefinedId", Globals.GetWebServiceDriverUserDefinedId());
            request.addProperty("vehicleUserDefinedId", Globals.GetWebServiceVehicleUserDefinedId());
            request.addProperty("dateFrom", dateFrom);
            // Both bounds are sent as plain ints, not as dates.
            request.addProperty("dateTo", dateTo);

            // Create envelope
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);

            // Get data
            try {
                // The endpoint address is read fresh for every call.
                HttpTransportSE transport = new HttpTransportSE(Tools.GetWebServiceWSDL());
                long t = Calendar.getInstance().getTimeInMillis();
                transport.call("\"http://webservice.riro.melnobex/" + METHOD_NAME + "\"", envelope);
                long d = Calendar.getInstance().getTimeInMillis() - t;
                // A fault is logged and toasted. The earlier routes and rows stay on screen.
                if (envelope.bodyIn instanceof SoapFault) {
                    Globals.Logger.Add(getApplicationContext(), Globals.LogLogging, Consts.cTrafficLightIdRed,
                            MessageFormat.format(getApplicationContext().getResources().getString(R.string.app_error), "GetPlannedRoutesTask -- " + ((SoapFault)envelope.bodyIn).toString()));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            toastWebServiceError();
                        }
                    });
                } else {
                    // Analyze response
                    SoapObject response = (SoapObject)envelope.bodyIn;
                    // A null body only shows the no-routes toast. Globals.Routes is not changed.
                    if (response!=null) {
                        SoapObject data = (SoapObject)response.getProperty("return");
                        // A CallResult that is not a number throws into the catch below.
                        int callResult = Integer.parseInt(data.getPropertyAsString("CallResult"));
                        if (callResult==Consts.cWebServiceError_NoError) {
                            // The previous routes are dropped only after a successful CallResult.
                            // On a fault, error or exception the old list and rows stay as they
                            // were. The new ones are read into these first.
                            final List<HashMap<String, String>> routesRows = new ArrayList<>();
                            final List<tRoute> routesRead = new ArrayList<tRoute>();
                            // The depot position is sent once for the whole reply and copied into
                            // every route.
                            double depotGeoX = Double.parseDouble(data.getPropertyAsString("DepotGeoX"));
                            double depotGeoY = Double.parseDouble(data.getPropertyAsString("DepotGeoY"));
                            // The first three properties are treated as header fields, which the
                            // code reads by name as CallResult, DepotGeoX and DepotGeoY. Routes
                            // are read from index 3 on, so 5 properties give 2 routes, at indexes
                            // 3 and 4.
                            int routes = data.getPropertyCount()-3;
                            if (routes==0)
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        toastWebServiceNoRoutesLoaded();
                                    }
                                });
                            else
                                for (int r=0; r<routes; r++) {
                                    SoapObject info = (SoapObject)data.getProperty(r+3);
                                    String vehicleUserDefinedId = info.getPrimitivePropertyAsString("VehicleUserDefinedId");
                                    String vehiclePlateNumber = info.getPrimitivePropertyAsString("VehiclePlateNumber");
                                    // Vehicle fields sit on the row itself, while the route's own
                                    // fields are nested under Route.
                                    SoapObject route = (SoapObject)info.getProperty("Route");
                                    tRoute rt = new tRoute();
                                    rt.VehicleUserDefinedId = vehicleUserDefinedId;
                                    rt.VehiclePlateNumber = vehiclePlateNumber;
                                    rt.Id = Integer.parseInt(route.getPropertyAsString("Id"));
                                    rt.Comment = route.getPrimitivePropertyAsString("Comment");
                                    rt.Km = Double.parseDouble(route.getPropertyAsString("Km"));
                                    rt.Date = Integer.parseInt(route.getPropertyAsString("Date"));
                                    rt.StartTime = Integer.parseInt(route.getPropertyAsString("StartTime"));
                                    rt.EndTime = Integer.parseInt(route.getPropertyAsString("EndTime"));
                                    rt.DepartureTime = Integer.parseInt(route.getPropertyAsString("DepartureTime"));
                                    rt.ArrivalTime = Integer.parseInt(route.getPropertyAsString("ArrivalTime"));
                                    rt.NoOfStops = Integer.parseInt(route.getPropertyAsString("NoOfStops"));
                                    rt.RouteItems = new ArrayList<tRouteItem>();
                                    // Each row's first three properties are skipped (the code
                                    // reads the vehicle id, plate number and Route by name), and
                                    // the rest are route items. A row with 6 properties gives 3
                                    // items.
                                    int routeItems = info.getPropertyCount()-3;
                                    for (int i=0; i<routeItems; i++) {
                                        SoapObject routeItemInfo = (SoapObject) info.getProperty(i + 3);
                                        tRouteItem routeItem = new tRouteItem();
                                        routeItem.UnitDescription = routeItemInfo.getPrimitivePropertyAsString("UnitDescription");
                                        // Parsed as a float from the primitive text value.
                                        routeItem.Quantity = Float.parseFloat(routeItemInfo.getPrimitivePropertyAsString("Quantity"));
                                        rt.RouteItems.add(routeItem);
                                    }
                                    rt.DepotGeoX = depotGeoX;
                                    rt.DepotGeoY = depotGeoY;
                                    // Null Stops makes the first tap on this route fetch its
                                    // stops.
                                    rt.Stops = null;
                                    rt.UpdateCalculatedFields();
                                    routesRead.add(rt);
                                    HashMap<String, String> hmRoute = new HashMap<>();
                                    // These keys must match the from array given to the adapter in
                                    // onCreate.
                                    hmRoute.put("title", rt.GetTitle(getApplicationContext()));
                                    hmRoute.put("subtitle", rt.GetSubtitle(getApplicationContext()));
                                    hmRoute.put("comment", rt.GetComment());
                                    routesRows.add(hmRoute);
                                }
                            // The routes and the list are replaced on the UI thread, where the list
                            // view reads them, and the adapter is told to refresh. This happens
                            // even when no routes came back, so the emptied list is shown.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Both are replaced in one UI-thread step, so click positions
                                    // always match Globals.Routes. Stops loaded for earlier route
                                    // objects are dropped with them.
                                    Globals.Routes = routesRead;
                                    Globals.RoutesListViewList.clear();
                                    Globals.RoutesListViewList.addAll(routesRows);
                                    Globals.RoutesListViewAdapter.notifyDataSetChanged();
                                }
                            });
                        } else {
                            // Kept for the UI-thread toast; the earlier routes stay shown.
                            webServiceCallResult = callResult;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    toastWebServiceCallResult();
                                }
                            });
                            // The error text is also logged in red.
                            Globals.Logger.Add(getApplicationContext(), Globals.LogLogging, Consts.cTrafficLightIdRed, Tools.CallResult2Text(getApplicationContext(), callResult));
                        }
                    } else
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                toastWebServiceNoRoutesLoaded();
                            }
                        });
                    // Written for every reply that is not a fault, including a non-zero CallResult
                    // and a null body. d is the round-trip time in milliseconds.
                    Globals.Logger.Add(getApplicationContext(), Globals.LogLogging, Consts.cTrafficLightIdGreen,
                            MessageFormat.format(getApplicationContext().getResources().getString(R.string.activity_routes_load_routes_success), Tools.NumFormatter(d, 0)));
                }
            } catch (Exception e) {
                // Network and parse failures land here. The message is logged, and the old routes
                // stay because the swap had not been posted yet.
                Globals.Logger.Add(getApplicationContext(), Globals.LogLogging, Consts.cTrafficLightIdRed,
                        MessageFormat.format(getApplicationContext().getResources().getString(R.string.app_error), e.getMessage()));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toastWebServiceError();
                    }
                });
            }
            // Runs after every outcome, so loadRoutes and taps work again once the task ends.
            if (progressDialog!=null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            return 0;
        }
    }
}
