/*
 * Drives navigation and the route map from a stops list that is reached the way a user reaches it.
 * The stops helper saves credentials with a navigation type, grants fine location, starts the app
 * and opens the first route's stops. fix simulates a device location so that the screens' location
 * listeners receive it. Tests then check the intents the screens start and the last request that
 * the local web service recorded.
 */
package com.melnobex.riromobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.melnobex.riromobile.activities.MainActivity;
import com.melnobex.riromobile.activities.MapActivity;
import com.melnobex.riromobile.activities.RoutesActivity;
import com.melnobex.riromobile.activities.StopActivity;
import com.melnobex.riromobile.activities.StopsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Jobs 13 and 14: navigation to a stop or the depot, and the route map. */
public class NavigationJobsTest extends AppTest {
    /**
     * The navigation type saved here chooses how the stop and depot are navigated to, or how the
     * map is shown.
     */
    static StopsActivity stops(String wsKey, String depot, String driver, String vehicle, int navigationType) {
        saved(wsKey, depot, driver, vehicle, navigationType);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = start();
        click(main, "Routes");
        RoutesActivity routes = opened(main, RoutesActivity.class);
        clickItem(routes, R.id.lvRoutes, 0);
        return opened(routes, StopsActivity.class);
    }

    /** A GPS fix a second after the last, as the device's location manager gives it to the context's listeners. */
    static void fix(Context context, double latitude, double longitude, float accuracy, float speed) {
        // The main looper's clock is advanced one second first, so each fix is a second after the
        // previous one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setSpeed(speed);
        // The fix carries both the current wall-clock time and elapsed-realtime timestamps.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(location);
        // After the simulated location, the looper runs so the listeners receive the fix.
        shadowOf(Looper.getMainLooper()).idle();
        // The wait continues until any task that the fix started has ended.
        waitForTasks();
    }

    @Test
    public void navigateWithGeoStartsTheStopOrTheDepot() {
        // With navigation type 0, both the depot and a stop open as geo: view intents with
        // latitude first.
        StopsActivity stops = stops("KEY1", "D1", "DR1", "V1", 0);
        click(stops, "Navigate to depot");
        assertEquals("geo:50.08,14.42", shadowOf(stops).getNextStartedActivity().getDataString());
        clickItem(stops, R.id.lvStops, 0);
        StopActivity stop = opened(stops, StopActivity.class);
        click(stop, "Navigate");
        Intent navigate = shadowOf(stop).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navigate.getAction());
        assertEquals("geo:50.1,14.47", navigate.getDataString());
    }

    @Test
    public void navigateWithSygicWaitsForAnAccurateFixAndFetchesWaypoints() throws Exception {
        // With navigation type 2, pressing Navigate starts nothing at once and waits for a
        // location fix first.
        StopsActivity stops = stops("KEY1", "D1", "DR1", "V1", 2);
        clickItem(stops, R.id.lvStops, 0);
        StopActivity stop = opened(stops, StopActivity.class);
        click(stop, "Navigate");
        // A fix with 50 m accuracy is not used, so no activity is started.
        fix(stop, 50.07, 14.47, 50, 0);
        assertNull(shadowOf(stop).getNextStartedActivity());
        // A fix with 10 m accuracy is accepted and triggers the waypoint request.
        fix(stop, 50.07, 14.47, 10, 0);
        // The request names longitude as X and latitude as Y, going from the fix to the stop at
        // 50.1, 14.47.
        assertTrue(lastStandInRequest().startsWith("SOAP GetRouteWaypoints2 wsKey=KEY1 depotUserDefinedId=D1 vehicleUserDefinedId=V1 geoXFrom=14.47 geoYFrom=50.07 geoXTo=14.47 geoYTo=50.1 detailed=false"));
        // The fix, and the waypoint 0.8 km from it, are left out; two waypoints and the stop stay
        String[] url = shadowOf(stop).getNextStartedActivity().getDataString().split("\\|");
        assertEquals("com.sygic.aura://coordinate", url[0]);
        assertEquals(10, url.length);
        assertEquals(50.085, Double.parseDouble(url[2]), 1e-9);
        assertEquals("50.1", url[8]);
        assertEquals("drive", url[9]);
    }

    @Test
    public void mapShowsTheServiceMapAndZoomsDragsAndResets() throws Exception {
        // With navigation type 6, the Map button opens the map screen that the service renders.
        StopsActivity stops = stops("KEY1", "D1", "DR1", "V1", 6);
        click(stops, "Map");
        Intent intent = shadowOf(stops).getNextStartedActivity();
        // Window focus is given so the map is requested at the view's laid-out size. The next
        // check compares the bitmap width with the view width.
        MapActivity map = Robolectric.buildActivity(MapActivity.class, intent).setup().windowFocusChanged(true).get();
        waitForTasks();
        ImageView ivMap = map.findViewById(R.id.ivMap);
        assertEquals(ivMap.getWidth(), ((BitmapDrawable)ivMap.getDrawable()).getBitmap().getWidth());
        // The first map request asks for the default view, with centers of -1000.0 and zoom -1.
        assertTrue(lastStandInRequest().contains("centerX=-1000.0 centerY=-1000.0 zoomLevel=-1"));

        click(map, "+");
        String zoomedIn = lastStandInRequest();
        click(map, "-");
        // The zoom level is read from the request that the + button sent. The - button must then
        // request one level lower.
        int zoomIn = Integer.parseInt(zoomedIn.replaceAll(".* zoomLevel=(\\d+) .*", "$1"));
        assertTrue(lastStandInRequest().contains(" zoomLevel=" + (zoomIn - 1) + " "));
        String center = lastStandInRequest().replaceAll(".*(centerX=\\S+) .*", "$1");

        // A drag from x 200 to x 100 moves the finger left. The new request's centerX must then be
        // greater than before.
        map.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 100, 0));
        map.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 100, 0));
        waitForTasks();
        String dragged = lastStandInRequest().replaceAll(".*centerX=(\\S+) .*", "$1");
        assertTrue(Double.parseDouble(dragged) > Double.parseDouble(center.substring(8)));
        // The Default button resets the center to the default values but keeps the current zoom
        // level.
        click(map, "Default");
        assertTrue(lastStandInRequest().contains("centerX=-1000.0 centerY=-1000.0 zoomLevel=" + (zoomIn - 1)));

        // From the map screen, Navigate hands a GPX document to another app in the intent's "data"
        // extra.
        click(map, "Navigate");
        Intent osmAnd = shadowOf(map).getNextStartedActivity();
        assertEquals("osmand.api://show_gpx", osmAnd.getDataString());
        String gpx = osmAnd.getStringExtra("data");
        // The GPX holds stop waypoints, with their order number in desc and name and address in
        // name, plus track points with the longitude first.
        assertTrue(gpx.contains("<wpt lat=\"50.1\" lon=\"14.47\">\n<desc>1</desc>\n<name>Bakery Kral (Praha, Dlouha 12, 11000, CZ)</name>"));
        assertTrue(gpx.contains("<desc>3</desc>"));
        assertTrue(gpx.contains("<trkpt lon=\"14.42\" lat=\"50.08\"></trkpt>"));
    }

    @Test
    public void mapWithoutMapEnabledOpensTheExternalMapsLink() {
        // This depot, driver and vehicle load a setup without the map enabled. The Map button then
        // opens a web maps link from the depot through the stop and back.
        StopsActivity stops = stops("KEY1", "D2", "DR3", "V3", 0);
        click(stops, "Map");
        assertEquals("http://maps.google.com/maps?saddr=49.95,14.45&daddr=49.9,14.5+to:49.95,14.45&view=map&sensor=false",
                shadowOf(stops).getNextStartedActivity().getDataString());
    }
}
