package com.melnobex.riromobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melnobex.riromobile.globals.Globals;
import com.melnobex.riromobile.globals.Tools;
import com.melnobex.riromobile.types.tDepot;
import com.melnobex.riromobile.types.tDriver;

import org.junit.Test;

/** The rules that the jobs rest on: time windows, credentials lists, labels, parameters and zoom. */
public class RulesTest extends AppTest {
    @Test
    public void timesAndTimeWindows() {
        // A window that ends past midnight holds the early hours of the next day
        assertTrue(Tools.TimeInTimeWindow(3600, 79200, 93600));
        assertFalse(Tools.TimeInTimeWindow(43200, 79200, 93600));
        assertTrue(Tools.TimeInTimeWindow(86400 + 30000, 28800, 36000));
        assertFalse(Tools.TimeInTimeWindow(30000, -1, -1));
        assertEquals("1 01:00", Tools.Sec2Time(90000));
        Globals.Depot = new tDepot();
        Globals.Depot.DayShift = 3600;
        assertEquals("00:30", Tools.Sec2Time(Tools.DayShiftedSec2UnshiftedSec(84600)));
        assertEquals("--", Tools.TimeWindowFormatter(-1, -1, -1, -1));
    }

    @Test
    public void credentialsListsAndLabels() {
        Globals.WebServiceWSKey = "K1;K2";
        Globals.WebServiceDepotUserDefinedId = "D1;D2";
        Globals.WebServiceDriverUserDefinedId = "DR1;";
        Globals.WebServiceVehicleUserDefinedId = ";V2";
        // A driver or a vehicle is enough for a set
        assertTrue(Globals.CredentialsPopulated());
        Globals.WebServiceVehicleUserDefinedId = "V1;";
        assertFalse(Globals.CredentialsPopulated());
        assertEquals("DR1;X;V", Tools.ReplaceNthValue("DR1;DR2;V", "X", 1));

        // The label of the set at the index: a driver without a vehicle, or none
        Globals.Depot = new tDepot();
        Globals.Depot.Description = "North";
        Globals.Driver = new tDriver();
        Globals.Driver.Name = "Jan";
        Globals.Driver.Surname = "Novak";
        Globals.WebServiceVehicleUserDefinedId = ";";
        assertEquals("Jan Novak @ North", Globals.GetLabel());
        Globals.WebServiceCredentialsIndex = 1;
        assertEquals("Fleet Routing", Globals.GetLabel());
    }

    @Test
    public void parametersAndZoomLevels() {
        String other = "routesAge=3;NotificationURL=http://h/n?a=1&b=2;notificationMethod=POST";
        assertEquals("http://h/n?a=1&b=2", Tools.GetParameterValue("notificationurl", other));
        assertEquals("", Tools.GetParameterValue("Notification", other));
        assertEquals(19, Tools.GetZoomLevel(2, true, 19));
        assertEquals(1, Tools.GetZoomLevel(2, false, 1));
        assertEquals(50, Tools.GetZoomLevel(1, true, 100));
        assertEquals(200, Tools.GetZoomLevel(1, false, 100));
    }
}
