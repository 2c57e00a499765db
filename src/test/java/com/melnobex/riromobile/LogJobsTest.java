/*
 * Runs the log screen and GPS tracking through the real activities. The log helper saves
 * credentials, grants location and storage permissions, starts the app and opens the log screen.
 * Tests then click menu items and check the newest-first rows of the log list and the lines
 * written to external storage. They also check the positions file that the local web service
 * writes.
 */
package com.melnobex.riromobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.view.Menu;

import com.melnobex.riromobile.activities.LogActivity;
import com.melnobex.riromobile.activities.MainActivity;
import com.melnobex.riromobile.globals.Globals;
import com.melnobex.riromobile.gps.GPS;
import com.melnobex.riromobile.gpsservice.GPSService;
import com.melnobex.riromobile.types.tGPSPosition;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Jobs 15 and 16: the log and GPS tracking. */
public class LogJobsTest extends AppTest {
    /**
     * Navigation type 0 is saved, because these tests never navigate.
     */
    static LogActivity log(String wsKey, String depot, String driver, String vehicle) {
        saved(wsKey, depot, driver, vehicle, 0);
        // Permissions are granted before the app starts, so the screens find them already given.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = start();
        click(main, "Log");
        return opened(main, LogActivity.class);
    }

    static List<String> lines(String fileName) throws Exception {
        return lines(Environment.getExternalStorageDirectory(), fileName);
    }

    static List<String> lines(File folder, String fileName) throws Exception {
        File file = new File(folder, fileName);
        // A missing file reads as an empty list, so counts taken before the first write are 0.
        return file.exists() ? Files.readAllLines(file.toPath()) : List.of();
    }

    @Test
    public void logListsNewestFirstAndWritesToTheFileWhileOn() throws Exception {
        LogActivity log = log("KEY1", "D1", "DR1", "V1");
        // The first entry on entering the screen is the success line of the setup load that
        // MainActivity made.
        assertTrue(rows(log, R.id.lvLogs, "subtitle").get(0).startsWith("Setup loaded in "));

        shadowOf(log).clickMenuItem(R.id.menu_start_log_logging);
        shadowOf(log).clickMenuItem(R.id.menu_start_gps_service);
        assertEquals("GPS tracking started.", rows(log, R.id.lvLogs, "subtitle").get(0));
        assertEquals("Logging to file started.", rows(log, R.id.lvLogs, "subtitle").get(1));
        // Only entries made after file logging was switched on reach the file. "GPS tracking
        // started." is written there, but the "Logging to file started." entry is not.
        List<String> written = lines("riro_log.txt");
        assertEquals(1, written.size());
        // Each file line is a leading field, an eight-digit date, a six-digit time and the
        // message, separated by ';'.
        assertTrue(written.get(0).matches("2;\\d{8};\\d{6};GPS tracking started\\."));

        shadowOf(log).clickMenuItem(R.id.menu_stop_log_logging);
        // Once logging has stopped, this new entry appears in the list but adds no line to the
        // file.
        shadowOf(log).clickMenuItem(R.id.menu_start_gps_service);
        assertEquals("Logging to file stopped.", rows(log, R.id.lvLogs, "subtitle").get(1));
        assertEquals(1, lines("riro_log.txt").size());
    }

    @Test
    public void gpsTrackingDetectsAStopAndLogsFixesWhileOn() throws Exception {
        LogActivity log = log("KEY1", "D1", "DR1", "V1");
        // Robolectric, as host, leaves binding undone: the service is created and handed on here
        ServiceController<GPSService> controller = Robolectric.buildService(GPSService.class).create();
        GPSService service = controller.get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), GPSService.class), service.onBind(new Intent()));
        Menu menu = new RoboMenu(log);
        log.onCreateOptionsMenu(menu);
        log.onPrepareOptionsMenu(menu);
        // GPS logging can only be switched on once the service runs.
        assertFalse(menu.findItem(R.id.menu_start_gps_logging).isEnabled());
        shadowOf(log).clickMenuItem(R.id.menu_start_gps_service);
        waitForTasks();
        // Starting the service through the menu publishes the bound instance in GPS.GPSService.
        assertSame(service, GPS.GPSService);
        log.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.menu_start_gps_service).isEnabled());
        assertTrue(menu.findItem(R.id.menu_start_gps_logging).isEnabled());
        assertEquals("GPS tracking started.", rows(log, R.id.lvLogs, "subtitle").get(0));
        shadowOf(log).clickMenuItem(R.id.menu_start_gps_logging);

        // A fix at speed 0 opens a stop candidate, and the vehicle status reads 0.
        NavigationJobsTest.fix(service, 50.08, 14.42, 5, 0);
        tGPSPosition stop = service.StopCandidatePosition;
        assertNotNull(stop);
        assertEquals(0, Globals.VehicleStatus);
        // Waiting the setup's minimum stop duration in milliseconds makes the candidate long
        // enough to count.
        Thread.sleep(Globals.Setup.GPSStopMinimumDuration);
        // A moving fix ends the candidate, which becomes a stop of type 1. Its Duration is the
        // minimum duration in whole seconds, for example 3000 ms giving 3. The status then reads
        // 1.
        NavigationJobsTest.fix(service, 50.081, 14.42, 5, 10);
        assertNull(service.StopCandidatePosition);
        assertEquals(1, stop.Type);
        assertEquals(Globals.Setup.GPSStopMinimumDuration / 1000, stop.Duration);
        assertEquals(1, Globals.VehicleStatus);
        // Both fixes taken while GPS logging was on are written, one line each.
        assertEquals(2, lines("riro_gps.txt").size());

        shadowOf(log).clickMenuItem(R.id.menu_stop_gps_logging);
        // With GPS logging off, further fixes add no lines.
        NavigationJobsTest.fix(service, 50.082, 14.42, 5, 10);
        assertEquals(2, lines("riro_gps.txt").size());

        // With the first fix moved 15 minutes back the queue is sent; a stop that ends while it
        // is sent stays queued, and stopping the service sends it. The send reads a string once
        // the stand-in has answered, so holding the app's assets keeps it from ending before.
        NavigationJobsTest.fix(service, 50.082, 14.42, 5, 0);
        Thread.sleep(Globals.Setup.GPSStopMinimumDuration);
        stop.DateStamp.setTime(stop.DateStamp.getTime() - 15 * 60 * 1000);
        int positions = lines(AppTest.STAND_IN_OUT, "positions.txt").size();
        synchronized (RuntimeEnvironment.getApplication().getAssets()) {
            NavigationJobsTest.fix(service, 50.082, 14.42, 5, 0);
            // The test polls until the send request has been recorded, then delivers the fix that
            // ends the second stop while that send is still open.
            while (!lastStandInRequest().startsWith("SOAP InsertMobileGPSPositions2"))
                Thread.sleep(1);
            NavigationJobsTest.fix(service, 50.083, 14.42, 5, 10);
        }
        // The loop waits for the send to finish before the service is stopped.
        while (service.LastSuccessfulSendDate == null)
            Thread.sleep(10);
        shadowOf(log).clickMenuItem(R.id.menu_stop_gps_service);
        List<String> sent = lines(AppTest.STAND_IN_OUT, "positions.txt");
        // After stopping, the positions file has grown by four lines, and the third of them is a
        // stop of type 1.
        assertEquals(positions + 4, sent.size());
        assertTrue(sent.get(positions + 2).contains(";Type=1;"));
        assertNull(GPS.GPSService);
        assertEquals("GPS tracking stopped.", rows(log, R.id.lvLogs, "subtitle").get(0));
        // Stopping the service unbinds its connection from the application.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().isEmpty());
    }
}
