/*
 * Drives the route screens under Robolectric through a chain of helpers. routes() saves one
 * credentials set, turns the telephony feature on and opens RoutesActivity from MainActivity.
 * stops() taps a route row and stop() taps a stop row, and each returns the activity that its tap
 * opened. Tests then read views, adapters, the shared Globals.Route and Globals.Setup, toasts,
 * dialogs, started intents and the request log from standInRequests(). The helpers must run in
 * that order because each screen is opened from the one before it. A test that builds two chains
 * calls resetApp() between them.
 */
package com.melnobex.riromobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melnobex.riromobile.activities.ActivitiesActivity;
import com.melnobex.riromobile.activities.MainActivity;
import com.melnobex.riromobile.activities.RoutesActivity;
import com.melnobex.riromobile.activities.StopActivity;
import com.melnobex.riromobile.activities.StopsActivity;
import com.melnobex.riromobile.globals.Globals;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** Jobs 7 to 12: routes, route stops, stop detail, call, arrival notice and activities. */
public class RouteJobsTest extends AppTest {
    /**
     * Index 0 picks the first set of the saved lists. The telephony feature is set before start(),
     * so any check the activities make on it during creation already sees it present.
     */
    static RoutesActivity routes(String wsKey, String depot, String driver, String vehicle) {
        saved(wsKey, depot, driver, vehicle, 0);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        MainActivity main = start();
        // The button is found by its text. opened() hands back the activity that this click
        // started, typed as the class asked for.
        click(main, "Routes");
        return opened(main, RoutesActivity.class);
    }

    static StopsActivity stops(RoutesActivity routes, int route) {
        clickItem(routes, R.id.lvRoutes, route);
        return opened(routes, StopsActivity.class);
    }

    static StopActivity stop(StopsActivity stops, int stop) {
        clickItem(stops, R.id.lvStops, stop);
        return opened(stops, StopActivity.class);
    }

    /**
     * The cast means a view of another type throws ClassCastException. An id that is not in the
     * layout fails with NullPointerException.
     */
    static String text(android.app.Activity activity, int id) {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    /**
     * Sends the listener registered on svStop a down event at fromX and an up event at toX, both
     * at y 100, with no move events in between. In these tests 50 to 300 (rightward) goes back one
     * stop and 300 to 50 (leftward) goes forward one stop.
     */
    static void swipe(StopActivity stop, float fromX, float toX) {
        View svStop = stop.findViewById(R.id.svStop);
        View.OnTouchListener listener = shadowOf(svStop).getOnTouchListener();
        listener.onTouch(svStop, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        listener.onTouch(svStop, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    @Test
    public void routesListsThePlannedRoutesOfTheDateWindow() throws Exception {
        RoutesActivity routes = routes("KEY1", "D1", "DR1", "V1");
        List<String> subtitles = rows(routes, R.id.lvRoutes, "subtitle");
        // The second route shows only Box: 2.5 and has no Pallet part, so a load kind it lacks is
        // left out of the subtitle. Box amounts may be fractional.
        assertEquals(Arrays.asList("Vehicle: 1A2 3456 | Km: 85 | Stops: 3 | Pallet: 5, Box: 3",
                "Vehicle: 1A2 3456 | Km: 121 | Stops: 1 | Box: 2.5"), subtitles);
        assertTrue(rows(routes, R.id.lvRoutes, "title").get(0).endsWith(" | 07:00-14:00"));
        // A route without a comment gives an empty string, so this list stays aligned with the
        // routes.
        assertEquals(Arrays.asList("Fragile goods first", ""), rows(routes, R.id.lvRoutes, "comment"));
        // From routesAge days back to a year ahead
        Calendar from = Calendar.getInstance();
        // In the format below, %< reuses the previous argument. The first three fields print from
        // as yyyyMMdd and the next three print to the same way.
        from.add(Calendar.DATE, -3);
        Calendar to = Calendar.getInstance();
        to.add(Calendar.YEAR, 1);
        assertTrue(lastStandInRequest().endsWith(String.format(" dateFrom=%tY%<tm%<td dateTo=%tY%<tm%<td", from, to)));

        // Load sends exactly one more request, and the list still holds two rows, so reloading
        // replaces the rows instead of appending to them.
        int requests = standInRequests().size();
        click(routes, "Load");
        assertEquals(requests + 1, standInRequests().size());
        assertEquals(2, rows(routes, R.id.lvRoutes, "title").size());
    }

    @Test
    public void routesOrStopsNoneLoadedShowAToast() throws Exception {
        // The KEY3/D4 set gets a reply with no routes: the toast reports it and the list stays
        // empty.
        RoutesActivity routes = routes("KEY3", "D4", "DR5", "V5");
        assertEquals("No routes loaded.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows(routes, R.id.lvRoutes, "title").size());

        resetApp();
        // Route 1 of the KEY2 set has no stops, and the stops screen reports this with its own
        // toast.
        StopsActivity stops = stops(routes("KEY2", "D3", "DR4", "V4"), 1);
        assertEquals("No stops loaded.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows(stops, R.id.lvStops, "title").size());
    }

    @Test
    public void routeStopsMergeTheRowsOfAStopAndGreyViewedStops() {
        StopsActivity stops = stops(routes("KEY1", "D1", "DR1", "V1"), 0);
        assertTrue(text(stops, R.id.tvDate).endsWith(" (" + new SimpleDateFormat("EEEE").format(new Date()) + ")"));
        assertEquals("07:00-14:00", text(stops, R.id.tvTime));
        assertEquals(Arrays.asList("01 | 08:00 | Bakery Kral", "02 | 09:30 | Shop Mala", "03 | 11:15 | Farm Vysoka"),
                rows(stops, R.id.lvStops, "title"));
        // Two orders of the first stop sit in one stop row. Times are seconds from midnight: 28800
        // is 8 × 3600, which is 08:00, and 31200 is 08:40.
        assertEquals(2, Globals.Route.Stops.get(0).Orders.size());
        assertEquals(28800, Globals.Route.Stops.get(0).ArrivalTime);
        assertEquals(31200, Globals.Route.Stops.get(0).DepartureTime);

        // Opening stop 1 marks it as viewed. Its title is then drawn in grey 0xff7f7f7f, while
        // stop 0, never opened, keeps another colour.
        stop(stops, 1);
        ListView lvStops = stops.findViewById(R.id.lvStops);
        assertEquals(0xff7f7f7f, ((TextView)lvStops.getAdapter().getView(1, null, lvStops).findViewById(R.id.title)).getCurrentTextColor());
        int fresh = ((TextView)lvStops.getAdapter().getView(0, null, lvStops).findViewById(R.id.title)).getCurrentTextColor();
        assertFalse(0xff7f7f7f == fresh);
        // A view built for the grey row 1 is reused as convertView for row 2, which was never
        // opened. It must come back in the fresh colour, so the adapter sets the colour on every
        // bind.
        View recycled = lvStops.getAdapter().getView(1, null, lvStops);
        assertEquals(fresh, ((TextView)lvStops.getAdapter().getView(2, recycled, lvStops).findViewById(R.id.title)).getCurrentTextColor());
        // The row's TimeWindowView holds the same stop object as Globals.Route. Drawing onto a 200
        // × 20 bitmap only has to finish without throwing; no pixels are checked.
        TimeWindowView timeWindow = lvStops.getAdapter().getView(0, null, lvStops).findViewById(R.id.timeWindow);
        assertSame(Globals.Route.Stops.get(0), timeWindow.Stop);
        timeWindow.draw(new Canvas(Bitmap.createBitmap(200, 20, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void stopShowsItsTextsAndSwipesToTheNeighbours() {
        StopActivity stop = stop(stops(routes("KEY1", "D1", "DR1", "V1"), 0), 0);
        assertEquals("01 | 08:00 | Bakery Kral", text(stop, R.id.tvStopTitle));
        assertEquals("Praha, Dlouha 12, 11000, CZ", text(stop, R.id.tvAddress));
        assertEquals("08:00-10:00", text(stop, R.id.tvTimeWindow));
        assertEquals("+420 111 222 333", text(stop, R.id.tvPhone));
        assertEquals("Ring twice\nRamp at the back", text(stop, R.id.tvLocationComment));
        // Order ids are joined with ", " and order comments one per line.
        assertEquals("O1, O2", text(stop, R.id.tvOrdersUserDefinedId));
        assertEquals("Two pallets\nBoxes", text(stop, R.id.tvOrdersComment));

        // A rightward swipe on the first stop has no previous neighbour, so the screen stays on
        // 01.
        swipe(stop, 50, 300);
        assertEquals("01 | 08:00 | Bakery Kral", text(stop, R.id.tvStopTitle));
        swipe(stop, 300, 50);
        swipe(stop, 300, 50);
        assertEquals("03 | 11:15 | Farm Vysoka", text(stop, R.id.tvStopTitle));
        // Splitting on " | " or a newline, field 1 of stop 02's subtitle holds its two windows
        // joined with ", ".
        assertEquals("09:00-11:00, 12:00-13:00", Globals.Route.Stops.get(1).GetSubtitle(stop).split(" \\| |\n")[1]);
        // A leftward swipe on the last stop stays on 03. That stop has no phone, so the text reads
        // -- and Call is disabled.
        swipe(stop, 300, 50);
        assertEquals("03 | 11:15 | Farm Vysoka", text(stop, R.id.tvStopTitle));
        assertEquals("--", text(stop, R.id.tvPhone));
        assertFalse(stop.findViewById(R.id.bCall).isEnabled());
        swipe(stop, 50, 300);
        assertEquals("02 | 09:30 | Shop Mala", text(stop, R.id.tvStopTitle));
    }

    @Test
    public void callAsksThePermissionAndDialsOneNumberOrThePickedOne() {
        StopsActivity stops = stops(routes("KEY1", "D1", "DR1", "V1"), 0);
        StopActivity stop = stop(stops, 0);
        // Without CALL_PHONE, Call only requests the permission. The next started activity is not
        // an ACTION_CALL intent.
        click(stop, "Call");
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(stop).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(Intent.ACTION_CALL.equals(shadowOf(stop).getNextStartedActivity().getAction()));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // The permission result is delivered by hand with request code 2. The dial then goes out
        // with the spaces removed from "+420 111 222 333".
        stop.onRequestPermissionsResult(2, new String[] {Manifest.permission.CALL_PHONE}, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(stop).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+420111222333", call.getDataString());

        // Stop 02 brings up a list of numbers on Call, and item 1 of that list is dialled.
        swipe(stop, 300, 50);
        click(stop, "Call");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("tel:+420666555444", shadowOf(stop).getNextStartedActivity().getDataString());
    }

    @Test
    public void arrivalNoticeSendsAnSmsFromTheTemplate() {
        StopsActivity stops = stops(routes("KEY1", "D2", "DR3", "V3"), 0);
        // This depot's day starts an hour later, and its routes show the departure, not the start
        assertEquals("07:15-12:00", text(stops, R.id.tvTime));
        StopActivity stop = stop(stops, 0);
        // The smsto: URI keeps the number's spaces. The clock time in the body depends on the
        // current time, so only its HH:mm pattern is checked.
        click(stop, "Arrival notice");
        Intent sms = shadowOf(stop).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto: +420 222 333 444", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").matches("We arrive in 00:30, at \\d\\d:\\d\\d\\."));
    }

    @Test
    public void arrivalNoticeSendsTheNotificationUrlByGetAndByPost() throws Exception {
        StopActivity stop = stop(stops(routes("KEY1", "D1", "DR1", "V1"), 0), 0);
        // Item 1 sends the notification URL. waitForTasks() lets the background request finish
        // before the toast and the logged request are read.
        click(stop, "Arrival notice");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitForTasks();
        assertEquals("Notification sent.", ShadowToast.getTextOfLatestToast());
        assertEquals("HTTP GET /notify orders=O1,O2&minutes=20", lastStandInRequest());

        resetApp();
        // The D3 set sends by POST and joins the order ids with "-".
        stop = stop(stops(routes("KEY2", "D3", "DR4", "V4"), 0), 0);
        click(stop, "Arrival notice");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitForTasks();
        assertEquals("HTTP POST /notify orders=O51-O52&minutes=10", lastStandInRequest());

        // A '$' between the order ids is sent as it is
        Globals.Setup.Other = Globals.Setup.Other.replace("notificationOrderNumberDelimiter=-", "notificationOrderNumberDelimiter=$");
        // Globals.Setup.Other is read on each send, so the changed delimiter applies without a
        // reload.
        click(stop, "Arrival notice");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitForTasks();
        assertEquals("HTTP POST /notify orders=O51$O52&minutes=10", lastStandInRequest());
    }

    @Test
    public void activitiesAreTickedAndSentToTheActivitiesUrl() throws Exception {
        StopActivity stop = stop(stops(routes("KEY1", "D1", "DR1", "V1"), 0), 0);
        click(stop, "Activities");
        ActivitiesActivity activities = opened(stop, ActivitiesActivity.class);
        assertEquals("Bakery Kral | O1, O2", text(activities, R.id.tvActivitiesTitle));
        List<CheckBox> boxes = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        LinearLayout llCheckBoxes = activities.findViewById(R.id.llCheckBoxes);
        // Every child is read as a TextView, group headers and empty spacers included. Only the
        // CheckBox children go into boxes.
        for (int i = 0; i < llCheckBoxes.getChildCount(); i++) {
            View view = llCheckBoxes.getChildAt(i);
            if (view instanceof CheckBox)
                boxes.add((CheckBox)view);
            texts.add(((TextView)view).getText().toString());
        }
        // The groups of an order in the order of their descriptions
        assertEquals(Arrays.asList("G2 | Payment", "Cash", "", "G1 | Unloading", "Check seals", "Sign", "",
                "G3 | Return", "Empty pallets", ""), texts);

        // Ticking the first box and then Select all leaves every box ticked, so Select all sets
        // boxes rather than toggling them.
        boxes.get(0).setChecked(true);
        ((CheckBox)activities.findViewById(R.id.cbSelectAll)).setChecked(true);
        for (CheckBox box : boxes)
            assertTrue(box.isChecked());
        // Send asks for confirmation, and the positive button starts the request.
        click(activities, "Send");
        ((AlertDialog)ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForTasks();
        assertEquals("Activities sent.", ShadowToast.getTextOfLatestToast());
        String sent = lastStandInRequest();
        // Each status is order:group:activity:1, taken in screen order: O1's G2 activity A3, then
        // G1's A1 and A2, then O2's G3 activity A4.
        assertEquals("HTTP GET /activities statuses=O1:G2:A3:1,O1:G1:A1:1,O1:G1:A2:1,O2:G3:A4:1", sent);

        // A '$' between the statuses is sent as it is
        Globals.Setup.Other = Globals.Setup.Other.replace("activitiesDelimiter=,", "activitiesDelimiter=$");
        // Sending again from the same screen uses the delimiter in effect at that moment.
        click(activities, "Send");
        ((AlertDialog)ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForTasks();
        assertEquals("HTTP GET /activities statuses=O1:G2:A3:1$O1:G1:A1:1$O1:G1:A2:1$O2:G3:A4:1", lastStandInRequest());
    }
}
