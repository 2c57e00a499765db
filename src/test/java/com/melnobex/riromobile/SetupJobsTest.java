/*
 * Tests start-up loading of the saved credentials and the Options, Depots, Drivers and Vehicles
 * screens reached from MainActivity. Credentials are ';'-separated lists in which position n of
 * each list forms set n. Globals.WebServiceCredentialsIndex selects the set in use. Each picker
 * test taps a row, passes the result back to MainActivity with returnResult() and checks the
 * rebuilt title, "vehicle @ depot [driver]". savedCredentials() reads the stored rows back to show
 * what was persisted.
 */
package com.melnobex.riromobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.RadioButton;

import com.melnobex.riromobile.activities.DepotsActivity;
import com.melnobex.riromobile.activities.DriversActivity;
import com.melnobex.riromobile.activities.MainActivity;
import com.melnobex.riromobile.activities.OptionsActivity;
import com.melnobex.riromobile.activities.VehiclesActivity;
import com.melnobex.riromobile.globals.Globals;
import com.melnobex.riromobile.sqlite.RiRoSQLiteOpenHelper;
import com.melnobex.riromobile.types.tCredentials;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** Jobs 1 to 6: start, options, depots, drivers and vehicles. */
public class SetupJobsTest extends AppTest {
    /**
     * Builds a new RiRoSQLiteOpenHelper on each call and returns every stored credentials row
     * through it.
     */
    static List<tCredentials> savedCredentials() {
        return new RiRoSQLiteOpenHelper(RuntimeEnvironment.getApplication()).GetAllCredentials();
    }

    @Test
    public void startLoadsTheSetupOfTheSavedCredentials() {
        saved("KEY1", "D1", "DR1", "V1", 0);
        // Errors are cleared first, so only cursors left open during this start are counted.
        ShadowCloseGuard.reset();
        MainActivity main = start();
        // The saved rows are read through cursors that are closed again
        for (Throwable open : ShadowCloseGuard.getErrors())
            assertFalse(open.getMessage(), open.getMessage().contains("AbstractCursor"));
        // With one set, Depots is disabled while Routes, Drivers and Vehicles are enabled. After
        // two sets are saved in the options test, Depots turns on.
        assertEquals("1A2 3456 @ North depot [Jan Novak]", main.getTitle().toString());
        assertTrue(main.findViewById(R.id.bRoutes).isEnabled());
        assertTrue(main.findViewById(R.id.bDrivers).isEnabled());
        assertTrue(main.findViewById(R.id.bVehicles).isEnabled());
        assertFalse(main.findViewById(R.id.bDepots).isEnabled());
        assertEquals(0, Globals.NavigationType);
        assertEquals(2, Globals.MapProviderId);
    }

    @Test
    public void startWithWrongCredentialsShowsWhatIsWrong() {
        // A wrong key is reported by a toast that names the kind and the value, and Routes stays
        // off.
        saved("NOKEY", "D1", "DR1", "V1", 0);
        MainActivity main = start();
        assertEquals("Invalid key: NOKEY", ShadowToast.getTextOfLatestToast());
        assertFalse(main.findViewById(R.id.bRoutes).isEnabled());

        Globals.UpdateCredentials(main, "KEY1", "D3", "DR1", "V1");
        start();
        assertEquals("Invalid depot: D3", ShadowToast.getTextOfLatestToast());
        Globals.UpdateCredentials(main, "KEY1", "D1", "DR9", "V1");
        start();
        assertEquals("Invalid driver: DR9", ShadowToast.getTextOfLatestToast());
        // With an empty driver only V9 is reported, so an empty driver is accepted when a vehicle
        // is given.
        Globals.UpdateCredentials(main, "KEY1", "D1", "", "V9");
        start();
        assertEquals("Invalid vehicle: V9", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void credentialsListsOfUnequalLengthLoadNothing() throws Exception {
        // Two keys against one id in each other list: start() sends no request, Routes stays off
        // and the title falls back to the default label.
        saved("KEY1;KEY2", "D1", "DR1", "V1", 0);
        int requests = standInRequests().size();
        MainActivity main = start();
        assertEquals(requests, standInRequests().size());
        assertFalse(main.findViewById(R.id.bRoutes).isEnabled());
        assertEquals("Fleet Routing", main.getTitle().toString());
    }

    @Test
    public void optionsSaveCredentialsReplacesTheRowAndReloads() throws Exception {
        saved("KEY1", "D1", "DR1", "V1", 0);
        MainActivity main = start();
        click(main, "Options");
        OptionsActivity options = opened(main, OptionsActivity.class);
        assertEquals("KEY1", ((EditText)options.findViewById(R.id.etWSKey)).getText().toString());
        ((EditText)options.findViewById(R.id.etWSKey)).setText("KEY1;KEY2");
        ((EditText)options.findViewById(R.id.etDepotUserDefinedId)).setText("D1;D3");
        ((EditText)options.findViewById(R.id.etDriverUserDefinedId)).setText("DR2;DR4");
        ((EditText)options.findViewById(R.id.etVehicleUserDefinedId)).setText("V2;V4");
        // Save credentials replaces the one stored row, so the count stays 1. The reload uses set
        // 0, which is D1, DR2 and V2.
        click(options, "Save credentials");
        returnResult(options, main);
        assertEquals("2B3 4567 @ North depot [Petr Svoboda]", main.getTitle().toString());
        assertTrue(main.findViewById(R.id.bDepots).isEnabled());
        assertEquals(1, savedCredentials().size());
        assertEquals("DR2;DR4", savedCredentials().get(0).getDriverUserDefinedId());

        resetApp();
        // A new start after resetApp() shows the same title, so the saved row is what it loads.
        main = start();
        assertEquals("2B3 4567 @ North depot [Petr Svoboda]", main.getTitle().toString());

        click(main, "Options");
        options = opened(main, OptionsActivity.class);
        ((EditText)options.findViewById(R.id.etWSKey)).setText("NOKEY;KEY2");
        click(options, "Save credentials");
        returnResult(options, main);
        assertEquals("Invalid key: NOKEY", ShadowToast.getTextOfLatestToast());
        assertFalse(main.findViewById(R.id.bRoutes).isEnabled());
        assertEquals("Fleet Routing", main.getTitle().toString());
    }

    @Test
    public void optionsSaveNavigationTypeIsRestoredByANewStart() throws Exception {
        saved("KEY1", "D1", "DR1", "V1", 0);
        MainActivity main = start();
        click(main, "Options");
        OptionsActivity options = opened(main, OptionsActivity.class);
        assertTrue(((RadioButton)options.findViewById(R.id.rbGeo)).isChecked());
        ((RadioButton)options.findViewById(R.id.rbSygic)).setChecked(true);
        // Save navigation sets result code 1001 and stores one navigation row. A later start reads
        // it back as NavigationType 2, with rbSygic checked.
        click(options, "Save navigation");
        assertEquals(1001, org.robolectric.Shadows.shadowOf(options).getResultCode());
        assertEquals(1, new RiRoSQLiteOpenHelper(options).GetAllNavigations().size());

        resetApp();
        main = start();
        assertEquals(2, Globals.NavigationType);
        click(main, "Options");
        assertTrue(((RadioButton)opened(main, OptionsActivity.class).findViewById(R.id.rbSygic)).isChecked());
    }

    @Test
    public void depotsPickingTheSecondSetLoadsItsSetup() {
        saved("KEY1;KEY2", "D1;D3", "DR1;DR4", "V1;V4", 0);
        MainActivity main = start();
        click(main, "Depots");
        DepotsActivity depots = opened(main, DepotsActivity.class);
        // Depots lists each set's depot id as a subtitle. Picking row 1 sets the index to 1, and
        // the title is rebuilt from D3, DR4 and V4.
        assertEquals(Arrays.asList("D1", "D3"), rows(depots, R.id.lvDepots, "subtitle"));
        clickItem(depots, R.id.lvDepots, 1);
        returnResult(depots, main);
        assertEquals(1, Globals.WebServiceCredentialsIndex);
        assertEquals("4D5 6789 @ East depot [Karel Cerny]", main.getTitle().toString());
    }

    @Test
    public void driversPickingOneSavesItsIdAtTheIndexAndReloads() {
        saved("KEY1;KEY1", "D1;D2", "DR1;DR3", "V1;V3", 0);
        MainActivity main = start();
        click(main, "Drivers");
        DriversActivity drivers = opened(main, DriversActivity.class);
        // The list shows the drivers known for set 0, not the saved ids. Row 1 is DR2, and it
        // replaces entry 0 because the index is 0, giving DR2;DR3.
        assertEquals(Arrays.asList("Jan Novak", "Petr Svoboda"), rows(drivers, R.id.lvDrivers, "subtitle"));
        clickItem(drivers, R.id.lvDrivers, 1);
        returnResult(drivers, main);
        assertEquals("DR2;DR3", savedCredentials().get(0).getDriverUserDefinedId());
        assertEquals("1A2 3456 @ North depot [Petr Svoboda]", main.getTitle().toString());
    }

    @Test
    public void vehiclesPickingOneSavesItsIdAtTheIndexAndReloads() {
        // The set at the index has no vehicle yet
        saved("KEY1;KEY1", "D2;D1", "DR3;DR1", "V3;", 0);
        // Set before start(), so the start loads set 1, which is D1 with DR1 and no vehicle.
        Globals.WebServiceCredentialsIndex = 1;
        MainActivity main = start();
        click(main, "Vehicles");
        VehiclesActivity vehicles = opened(main, VehiclesActivity.class);
        assertEquals(Arrays.asList("V1", "V2"), rows(vehicles, R.id.lvVehicles, "title"));
        // Row 1 is V2, and it fills the empty second slot, giving V3;V2. The first slot is
        // untouched.
        clickItem(vehicles, R.id.lvVehicles, 1);
        returnResult(vehicles, main);
        assertEquals("V3;V2", savedCredentials().get(0).getVehicleUserDefinedId());
        assertEquals("2B3 4567 @ North depot [Jan Novak]", main.getTitle().toString());
    }
}
