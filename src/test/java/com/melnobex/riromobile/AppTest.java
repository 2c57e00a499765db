package com.melnobex.riromobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.melnobex.riromobile.activities.MainActivity;
import com.melnobex.riromobile.globals.Globals;
import com.melnobex.riromobile.gps.GPS;
import com.melnobex.riromobile.sqlite.RiRoSQLiteOpenHelper;
import com.melnobex.riromobile.types.tCredentials;
import com.melnobex.riromobile.types.tNavigation;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Runs the app from its launcher under Robolectric against the web service stand-in
 * (stubs/webservice), which it starts once for the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final File STAND_IN_OUT = new File(new File(System.getProperty("javax.net.ssl.trustStore")).getParentFile(), "out");

    /** Starts the stand-in on the sample data; it ends with the JVM. */
    public static synchronized void startStandIn() throws Exception {
        if (System.getProperty("standin.started") != null)
            return;
        Process standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/webservice/WebServiceStandIn.java", "stubs/webservice/sample-data.txt",
                System.getProperty("javax.net.ssl.trustStore"), System.getProperty("javax.net.ssl.trustStorePassword"),
                STAND_IN_OUT.getPath()).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::destroy));
        String line = new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
        if (!"ready".equals(line))
            throw new IllegalStateException("web service stand-in did not start: " + line);
        System.setProperty("standin.started", "true");
    }

    /** The app's state lives in static fields, which outlast a test. */
    @Before
    public void resetApp() throws Exception {
        startStandIn();
        Globals.Logger = null;
        Globals.Setup = null;
        Globals.Depot = null;
        Globals.Driver = null;
        Globals.Vehicle = null;
        Globals.MapProviderId = -1;
        Globals.NavigationType = -1;
        Globals.LogLogging = false;
        Globals.GPSLogging = false;
        Globals.WebServiceWSKey = "";
        Globals.WebServiceDepotUserDefinedId = "";
        Globals.WebServiceDriverUserDefinedId = "";
        Globals.WebServiceVehicleUserDefinedId = "";
        Globals.WebServiceCredentialsIndex = 0;
        Globals.Routes = null;
        Globals.RoutesListViewList = null;
        Globals.RoutesListViewAdapter = null;
        Globals.Route = null;
        Globals.StopsListViewList = null;
        Globals.StopsListViewAdapter = null;
        Globals.Stop = null;
        Globals.DepotsListViewAdapter = null;
        Globals.DriversListViewAdapter = null;
        Globals.VehiclesListViewAdapter = null;
        Globals.VehicleStatus = -1;
        GPS.GPSService = null;
    }

    /** Saves credentials and a navigation type as an earlier run of the app would have. */
    static void saved(String wsKey, String depot, String driver, String vehicle, int navigationType) {
        RiRoSQLiteOpenHelper helper = new RiRoSQLiteOpenHelper(RuntimeEnvironment.getApplication());
        tCredentials credentials = new tCredentials();
        credentials.setWSKey(wsKey);
        credentials.setDepotUserDefinedId(depot);
        credentials.setDriverUserDefinedId(driver);
        credentials.setVehicleUserDefinedId(vehicle);
        helper.InsertCredentials(credentials);
        tNavigation navigation = new tNavigation();
        navigation.type = navigationType;
        helper.InsertNavigation(navigation);
    }

    /** Starts the app from its launcher and waits for the setup. */
    static MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForTasks();
        return main;
    }

    /**
     * Runs the main looper until the task that shows the latest progress dialog has ended. A
     * cancelable one waits for the user or a GPS fix, not for a task.
     */
    static void waitForTasks() {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (!(dialog instanceof ProgressDialog) || !dialog.isShowing() || shadowOf(dialog).isCancelable())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("a task did not end");
    }

    /** Builds the activity that the last click started, as Android would. */
    static <T extends Activity> T opened(Activity from, Class<T> activityClass) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(activityClass.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        waitForTasks();
        return activity;
    }

    /** Clicks the button that shows that text, as the user would. */
    static void click(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found)
            if (view instanceof Button && ((Button)view).getText().toString().equals(text)) {
                assertTrue(text + " is enabled", view.isEnabled());
                view.performClick();
                waitForTasks();
                return;
            }
        throw new AssertionError("no button " + text);
    }

    /** Taps a row of a list. */
    static void clickItem(Activity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        waitForTasks();
    }

    /** The texts of a list's rows under that key. */
    static List<String> rows(Activity activity, int listId, String key) {
        ListView list = activity.findViewById(listId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(((Map<?, ?>)list.getAdapter().getItem(i)).get(key).toString());
        return rows;
    }

    /** Hands a finished activity's result back to the activity that started it. */
    static void returnResult(Activity from, Activity to) {
        Intent intent = shadowOf(to).getNextStartedActivityForResult().intent;
        shadowOf(to).receiveResult(intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        waitForTasks();
    }

    /** The requests that the stand-in recorded. */
    static List<String> standInRequests() throws Exception {
        return Files.readAllLines(new File(STAND_IN_OUT, "requests.log").toPath());
    }

    static String lastStandInRequest() throws Exception {
        List<String> requests = standInRequests();
        return requests.get(requests.size() - 1);
    }
}
