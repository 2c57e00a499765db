/*
 * Stop of a route with its address, times, two time windows and orders, which builds the texts
 * shown for it. Most helpers loop over Orders, so Orders must be non-null before they run, and
 * GetItemsAndUnits also needs each order's OrderItems. Activity statuses come from
 * tOrder.GetActivitiesStatuses for each order and are joined here with the same delimiter.
 */
package com.melnobex.riromobile.types;

import android.content.Context;

import com.melnobex.riromobile.R;
import com.melnobex.riromobile.globals.Consts;
import com.melnobex.riromobile.globals.Tools;

import java.util.HashMap;
import java.util.List;

public class tStop
{
    public int Id = -1;
    public String LocationUserDefinedId = "";
    public int StopNo = -1;
    public double GeoX = Consts.cNoGeocode;
    public double GeoY = Consts.cNoGeocode;
    public double Km = -1;
    public String Name = "";
    public String Street = "";
    public String HouseNumber = "";
    public String Postcode = "";
    public String City = "";
    public String Country = "";
    public String Mail = "";
    public String Phone = "";
    public String LocationComment = "";
    public String LocationComment2 = "";
    public int WaitingTime = -1;
    public int ArrivalTime = -1;
    public int DepartureTime = -1;
    /**
     * -1 marks an unset bound. tRoute.UpdateCalculatedFields folds TW1F into the route minimum,
     * and TW2T (or TW1T when TW2T is -1) into the maximum.
     */
    public int TW1F = -1;
    public int TW1T = -1;
    public int TW2F = -1;
    public int TW2T = -1;
    public List<tOrder> Orders = null;
    public tRoute Route = null;
    public boolean Viewed = false;

    /**
     * Example: order A with Pallet 2 and Box 1.5 plus order B with Pallet 3 give Pallet: 5 and
     * Box: 1.5. Whole sums get 0 and fractional sums get 1 as the NumFormatter argument.
     */
    private String GetItemsAndUnits()
    {
        // collect units and their quantities as a map, by looping orders and their items
        HashMap<String, Double> oHashMapItemsWithQuantities = new HashMap<String, Double>();
        for(tOrder oOrder : this.Orders)
            for(tOrderItem oItem : oOrder.OrderItems)
            {
                Double dItemQuantity = oHashMapItemsWithQuantities.get(oItem.UnitDescription);
                if(dItemQuantity == null) dItemQuantity = 0.0;
                oHashMapItemsWithQuantities.put(oItem.UnitDescription, dItemQuantity + oItem.Quantity);
            }

        // create texts for items, to be printed to order list
        String sOrderItems = "";
        // HashMap key order is unspecified, so units may appear in a different order than in the
        // orders.
        for(String sItem : oHashMapItemsWithQuantities.keySet())
        {
            Double dQuantity = oHashMapItemsWithQuantities.get(sItem);
            sOrderItems += (sOrderItems.length() > 0 ? ", " : "") + sItem + ": " + Tools.NumFormatter(dQuantity, Tools.DoublesEqual(dQuantity, (int)(double)dQuantity) ? 0 : 1);
        }

        return sOrderItems;
    }

    public String GetTitle(Context act)
    {
        // %02d only sets a minimum width, so StopNo 0 gives 01, 9 gives 10 and 99 gives 100.
        return String.format("%02d", this.StopNo + 1) + " | " +
               Tools.Sec2Time(Tools.DayShiftedSec2UnshiftedSec(this.ArrivalTime)) + " | " +
               this.Name;
    }

    public String GetSubtitle(Context act)
    {
        // The newline puts distance and item totals on a second line, below the city and time
        // windows.
        return this.City + " | " +
               Tools.TimeWindowFormatter(this.TW1F, this.TW1T, this.TW2F, this.TW2T) + "\n" +
               act.getResources().getString(R.string.activity_routes_km) + ": " + Tools.NumFormatter(this.Km, 0) + " | " +
               GetItemsAndUnits();
    }

    public String GetAddress()
    {
        // With a street the text is City, Street HouseNumber, Postcode, Country. For example,
        // Town, Main St, 5 and 1000 give Town, Main St 5, 1000. Without a street the city is
        // followed directly by the house number. Each empty part is omitted along with its
        // separator.
        String sAddress =
            this.Street.length() > 0
            ? (this.City.length() > 0 ? this.City + ", " : "") +
              this.Street +
              (this.HouseNumber.length() > 0 ? " " + this.HouseNumber : "") +
              (this.Postcode.length() > 0 ? ", " + this.Postcode : "") +
              (this.Country.length() > 0 ? ", " + this.Country : "")
            : (this.City.length() > 0 ? this.City : "") +
              (this.HouseNumber.length() > 0 ? " " + this.HouseNumber : "") +
              (this.Postcode.length() > 0 ? ", " + this.Postcode : "") +
              (this.Country.length() > 0 ? ", " + this.Country : "");

        // Returns Consts.cNoValueString when every part is empty.
        return sAddress.length() > 0 ? sAddress : Consts.cNoValueString;
    }

    public String GetStopComment()
    {
        String orderComments = this.GetOrderComments();
        // A newline is added only when both parts are non-empty, so either part alone comes back
        // unchanged.
        return
               this.LocationComment +
                      (this.LocationComment.length() > 0 && orderComments.length() > 0 ? "\n" : "") +
               orderComments;
    }

    public String GetLocationComments()
    {
        // Same joining rule as GetStopComment, with LocationComment2 in place of the order
        // comments.
        return
               this.LocationComment +
                      (this.LocationComment.length() > 0 && this.LocationComment2.length() > 0 ? "\n" : "") +
               this.LocationComment2;
    }

    public String GetOrderComments()
    {
        String sOrderComments = "";
        // The separator depends on the text built so far. Leading empty comments add nothing, but
        // a later empty comment adds a bare newline: A, empty and C give A, a blank line, then C.
        for(tOrder oOrder : this.Orders)
            sOrderComments += (sOrderComments.length() > 0 ? "\n" : "") + oOrder.Comment;
        return sOrderComments;
    }

    public String GetOrderUserDefinedIds()
    {
        String sOrderUserDefinedIds = "";
        // Joined with ", " for display; GetNotificationOrderUserDefinedIds builds the same list
        // with a caller-chosen delimiter.
        for(tOrder oOrder : this.Orders)
            sOrderUserDefinedIds += (sOrderUserDefinedIds.length() > 0 ? ", " : "") + oOrder.UserDefinedId;
        return sOrderUserDefinedIds;
    }
    public String GetActivities()
    {
        String sActivities = "";
        // Raw, unparsed activity strings, one order per line.
        for(tOrder oOrder : this.Orders)
            sActivities += (sActivities.length() > 0 ? "\n" : "") + oOrder.Activities;
        return sActivities;
    }

    public String GetActivitiesStatuses(String delimiter)
    {
        String sActivitiesStatuses = "";
        // Each order's records are already joined with delimiter inside the order, and orders are
        // joined with it too, giving one flat list such as O7:1:10:1;O8:2:20:0. Every order must
        // already have populated ActivityGroups.
        for(tOrder oOrder : this.Orders)
            sActivitiesStatuses += (sActivitiesStatuses.length() > 0 ? delimiter : "") + oOrder.GetActivitiesStatuses(delimiter);
        return sActivitiesStatuses;
    }

    public String GetNotificationOrderUserDefinedIds(String delimiter)
    {
        String sOrderUserDefinedIds = "";
        for(tOrder oOrder : this.Orders)
            sOrderUserDefinedIds += (sOrderUserDefinedIds.length() > 0 ? delimiter : "") + oOrder.UserDefinedId;
        return sOrderUserDefinedIds;
    }
}
