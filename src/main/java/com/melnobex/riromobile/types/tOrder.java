/*
 * Order whose activities arrive as one delimited string. PopulateActivityGroups parses that string
 * into activity groups sorted by description, and GetActivitiesStatuses flattens those groups back
 * into order:group:activity:finished records. The parse has to run first, because the status
 * method walks ActivityGroups. Malformed entries are skipped and reported through the global
 * Logger, and writing them to the file depends on Globals.LogLogging.
 */
package com.melnobex.riromobile.types;

import android.content.Context;

import com.melnobex.riromobile.R;
import com.melnobex.riromobile.globals.Consts;
import com.melnobex.riromobile.globals.Globals;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class tOrder
{
    public String UserDefinedId = "";
    public List<tOrderItem> OrderItems = null;
    public String Comment = "";
    public String Activities = "";
    public List<tActivityGroup> ActivityGroups = null;

    /**
     * Entries are separated by '#', and each one is groupId~groupDesc:activityId~activityDesc.
     * Example: 1~Load:10~Check#1~Load:11~Seal#2~Unload:20~Sign gives group Load with activities 10
     * and 11 and group Unload with 20. An empty Activities string leaves ActivityGroups unchanged.
     */
    public void PopulateActivityGroups(Context act)
    {
        if(this.Activities.length() > 0)
        {
            HashMap<String, tActivityGroup> oHashMapActivityGroups = new HashMap<String, tActivityGroup>();
            String oActivities[] = this.Activities.split("#");

            for(String sActivity : oActivities)
            {
                // Any entry that does not split into exactly two parts on ':', or whose halves do
                // not each split into two on '~', is logged and dropped. A description that
                // contains ':' or '~' therefore fails to parse.
                String sIdDescPair[] = sActivity.split(":");

                if(sIdDescPair.length == 2)
                {
                    String sGroupIdDescPair[] = sIdDescPair[0].split("~");
                    String sActivityIdDescPair[] = sIdDescPair[1].split("~");

                    if(sGroupIdDescPair.length == 2 && sActivityIdDescPair.length == 2)
                    {
                        // create current activity
                        tActivity oCurrentActivity = new tActivity();
                        oCurrentActivity.Id = sActivityIdDescPair[0];
                        oCurrentActivity.Description = sActivityIdDescPair[1];

                        // Groups are keyed by id alone. When a later entry repeats a group id with
                        // another description, the first description is kept. Activity ids are not
                        // checked for duplicates.
                        if(oHashMapActivityGroups.containsKey(sGroupIdDescPair[0]))
                            // if current activity's group exists in map, add activity to activity group
                            oHashMapActivityGroups.get(sGroupIdDescPair[0]).Activities.add(oCurrentActivity);
                        else
                        {
                            // if current activity's group does not exist in map, create activity group and add it to activity groups map
                            tActivityGroup oCurrentActivityGroup = new tActivityGroup();
                            oCurrentActivityGroup.Id = sGroupIdDescPair[0];
                            oCurrentActivityGroup.Description = sGroupIdDescPair[1];
                            oCurrentActivityGroup.Activities = new ArrayList<tActivity>();
                            oCurrentActivityGroup.Activities.add(oCurrentActivity);

                            oHashMapActivityGroups.put(oCurrentActivityGroup.Id, oCurrentActivityGroup);
                        }
                    }
                    else Globals.Logger.Add(act, Globals.LogLogging, Consts.cTrafficLightIdGreen, MessageFormat.format(act.getResources().getString(R.string.app_error_parsing_activity), sActivity));
                }
                else Globals.Logger.Add(act, Globals.LogLogging, Consts.cTrafficLightIdGreen, MessageFormat.format(act.getResources().getString(R.string.app_error_parsing_activity), sActivity));
            }

            // Groups are sorted by description. Arrays.asList returns a fixed-size list, so add and
            // remove throw UnsupportedOperationException.
            this.ActivityGroups = Arrays.asList(oHashMapActivityGroups.values().toArray(new tActivityGroup[0]));
            // Sorting makes group order independent of HashMap iteration. Activities inside a
            // group keep the order they had in the string.
            Collections.sort(this.ActivityGroups, new ActivityGroupComparator());
        }
    }

    /**
     * ActivityGroups must be non-null, so PopulateActivityGroups must have run on a non-empty
     * string. Example: UserDefinedId O7, group 1 with activity 10 finished and 11 not, and
     * delimiter ';' give O7:1:10:1;O7:1:11:0. The result is empty when there are no activities.
     */
    public String GetActivitiesStatuses(String delimiter)
    {
        String sActivitiesStatuses = "";

        // loop activities
        for(tActivityGroup oActivityGroup : this.ActivityGroups)
        {
            for(tActivity oActivity : oActivityGroup.Activities)
            {
                sActivitiesStatuses += (sActivitiesStatuses.length() > 0 ? delimiter : "") +
                                       this.UserDefinedId + ":" +
                                       oActivityGroup.Id + ":" +
                                       oActivity.Id + ":" +
                                       (oActivity.Finished ? "1" : "0");
            }
        }

        return sActivitiesStatuses;
    }

    // compares activity groups by description
    private class ActivityGroupComparator implements Comparator<tActivityGroup>
    {
        @Override
        public int compare(tActivityGroup cur, tActivityGroup prev)
        {
            // String.compareTo orders by character code, so the comparison is case-sensitive, with
            // uppercase before lowercase. Collections.sort is stable, so groups with equal
            // descriptions keep their relative order.
            return cur.Description.compareTo(prev.Description);
        }
    }
}
