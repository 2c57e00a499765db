/*
 * Lists the drivers from Globals.Setup.Drivers and saves the chosen driver for the credentials
 * entry currently in use. The row list and adapter are shared through Globals: they are created on
 * first use and rebuilt from the setup on each onCreate. On a tap, Tools.ReplaceNthValue swaps
 * only the value at Globals.WebServiceCredentialsIndex in the driver id string. The key, depot and
 * vehicle strings are passed unchanged to Globals.UpdateCredentials, and the activity finishes
 * with Consts.cResultCodeDriverCredentialsSaved.
 */
package com.melnobex.riromobile.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.melnobex.riromobile.R;
import com.melnobex.riromobile.adapters.AlternateColorAdapter;
import com.melnobex.riromobile.globals.Consts;
import com.melnobex.riromobile.globals.Globals;
import com.melnobex.riromobile.globals.Tools;

import java.util.ArrayList;
import java.util.HashMap;

public class DriversActivity extends AppCompatActivity {

	/**
	 * Gives the anonymous click listener a reference to the activity, since 'this' inside the
	 * listener is the listener itself.
	 */
	private DriversActivity me = null;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drivers);
		getSupportActionBar().setIcon(R.drawable.ic_launcher);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME|ActionBar.DISPLAY_SHOW_TITLE);
		me = this;
		
        if (Globals.DriversListViewList == null) {
            Globals.DriversListViewList = new ArrayList<HashMap<String, String>>();
        }
        if (Globals.DriversListViewAdapter == null) {
            Globals.DriversListViewAdapter = new AlternateColorAdapter(getApplicationContext(),
                    Globals.DriversListViewList,
                    R.layout.layout_listview_two_lines,
                    new String[] { "title", "subtitle" },
                    new int[] { R.id.title, R.id.subtitle });
        }
        
        // Emptied before refilling so the shared list never holds rows from an earlier visit.
        Globals.DriversListViewList.clear();
		// Row i is built from Drivers element i. The click handler depends on this order when it
		// reads Drivers.get(position).
		for (int i=0; i<Globals.Setup.Drivers.size(); i++) {
            HashMap<String, String> item = new HashMap<String, String>();
            item.put("title", Globals.Setup.Drivers.get(i).GetTitle());
            item.put("subtitle", Globals.Setup.Drivers.get(i).GetSubtitle());
            Globals.DriversListViewList.add(item);
		}
        Globals.DriversListViewAdapter.notifyDataSetChanged();

        ListView listView = findViewById(R.id.lvDrivers);
        listView.setAdapter(Globals.DriversListViewAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the driver string changes; the other three credential strings are written
                // back as they are.
                Globals.UpdateCredentials(
                        me.getApplicationContext(),
                        Globals.WebServiceWSKey,
                        Globals.WebServiceDepotUserDefinedId,
                        Tools.ReplaceNthValue(Globals.WebServiceDriverUserDefinedId, Globals.Setup.Drivers.get(position).UserDefinedId, Globals.WebServiceCredentialsIndex),
                        Globals.WebServiceVehicleUserDefinedId);
                me.setResult(Consts.cResultCodeDriverCredentialsSaved);
                me.finish();
            }
        });
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_drivers, menu);
        return true;
    }
    
}
