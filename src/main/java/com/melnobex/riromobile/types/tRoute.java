/*
 * Route with its stops and item totals, which builds the strings shown for it in lists.
 * UpdateCalculatedFields derives MinTimeWindowFrom and MaxTimeWindowTo from Stops and must be
 * called again after Stops change. Title and subtitle formatting depend on settings and helpers in
 * Tools and Globals, including which pair of times is shown.
 */
package com.melnobex.riromobile.types;

import android.content.Context;
import android.text.format.DateFormat;

import com.melnobex.riromobile.R;
import com.melnobex.riromobile.globals.Consts;
import com.melnobex.riromobile.globals.Globals;
import com.melnobex.riromobile.globals.Tools;

import java.util.Date;
import java.util.List;

public class tRoute
{
    public String VehicleUserDefinedId = "";
    public String VehiclePlateNumber = "";
    public int Id = -1;
    public String Comment = "";
    public double Km = -1;
    public int Date = -1;
    public int StartTime = -1;
    public int EndTime = -1;
    public int DepartureTime = -1;
    public int ArrivalTime = -1;
    public int NoOfStops = -1;
    public List<tRouteItem> RouteItems = null;
    public double DepotGeoX = Consts.cNoGeocode;
    public double DepotGeoY = Consts.cNoGeocode;
    public List<tStop> Stops = null;
    public int MinTimeWindowFrom = -1;
    public int MaxTimeWindowTo = -1;

    /**
     * Example: stop A with TW1F 28800, TW1T 36000, arrival 30000 and departure 31000, and stop B
     * with TW2T 50000, arrival 40000 and departure 41000, give a minimum of 28800 and a maximum of
     * 50000. When Stops is null, both fields keep their previous values.
     */
    public void UpdateCalculatedFields()
    {
        if(this.Stops != null)
        {
            int currMinTimeF = -1;
            int currMaxTimeT = -1;

            for(tStop oStop : this.Stops)
            {
                // get overall min-from and max-to from stops' time windows and arrival/departure times
                if(oStop.TW1F != -1)
                {
                    // -1 means not set yet. Seeding with Consts.cSecondsADay lets Math.min take
                    // the first real value.
                    if (currMinTimeF == -1) currMinTimeF = Consts.cSecondsADay;
                    currMinTimeF = Math.min(currMinTimeF, oStop.TW1F);
                }

                // When TW2T is set it stands for the stop's latest bound; TW1T counts only when
                // TW2T is -1.
                if(oStop.TW2T != -1)
                {
                    if (currMaxTimeT == -1) currMaxTimeT = 0;
                    currMaxTimeT = Math.max(currMaxTimeT, oStop.TW2T);
                }
                else if(oStop.TW1T != -1)
                {
                    if (currMaxTimeT == -1) currMaxTimeT = 0;
                    currMaxTimeT = Math.max(currMaxTimeT, oStop.TW1T);
                }

                // Arrival and departure are folded in for every stop, so any non-empty list sets
                // both results from stop data.
                if (currMinTimeF == -1) currMinTimeF = Consts.cSecondsADay;
                currMinTimeF = Math.min(currMinTimeF, oStop.ArrivalTime);
                if (currMaxTimeT == -1) currMaxTimeT = 0;
                currMaxTimeT = Math.max(currMaxTimeT, oStop.DepartureTime);
            }

            // set overall min-from and overall max-to to calculated values, or to 0 and 24h respectively if they are not set yet
            this.MinTimeWindowFrom = currMinTimeF == -1 ? 0 : currMinTimeF;
            this.MaxTimeWindowTo = currMaxTimeT == -1 ? Consts.cSecondsADay: currMaxTimeT;
        }
    }

    /**
     * RouteItems must be non-null. NumFormatter gets 0 as its second argument when the quantity
     * equals its truncated int, as 3.0 does, and 1 otherwise, as for 2.5.
     */
    private String GetRouteItems()
    {
        String sItems = "";
        for(tRouteItem oRouteItem : this.RouteItems)
            sItems +=
                (sItems.length() > 0 ? ", " : "") +
                oRouteItem.UnitDescription + ": " + Tools.NumFormatter(oRouteItem.Quantity, Tools.DoublesEqual(oRouteItem.Quantity, (int)oRouteItem.Quantity) ? 0 : 1);
        return sItems;
    }

    public String GetTitle(Context act)
    {
        // Tools.Int2Date turns the int Date into a Date, and the "EE" pattern adds the abbreviated
        // weekday.
        Date d = Tools.Int2Date(this.Date);
        // Tools flags choose departure over start and arrival over end. Each time goes through
        // DayShiftedSec2UnshiftedSec before Sec2Time formats it.
        return DateFormat.getDateFormat(act).format(d) + " | " +
               DateFormat.format("EE", d) + " | " +
               Tools.Sec2Time(Tools.DayShiftedSec2UnshiftedSec(Tools.DepartureTimeInsteadOfStartTime() ? this.DepartureTime : this.StartTime)) +
               "-" +
               Tools.Sec2Time(Tools.DayShiftedSec2UnshiftedSec(Tools.ArrivalTimeInsteadOfEndTime() ? this.ArrivalTime : this.EndTime));
    }

    public String GetSubtitle(Context act)
    {
        // The vehicle plate is shown only when Globals.WebServiceDriverUserDefinedId is non-empty.
        return  (Globals.WebServiceDriverUserDefinedId.length() > 0
                ? act.getResources().getString(R.string.activity_routes_vehicle) + ": " + this.VehiclePlateNumber + " | "
                : "") +
                act.getResources().getString(R.string.activity_routes_km) + ": " + Tools.NumFormatter(this.Km, 0) + " | " +
                act.getResources().getString(R.string.activity_routes_no_of_stops) + ": " + this.NoOfStops + " | " +
                GetRouteItems();
    }

    public String GetComment()
    {
        return this.Comment;
    }
}
