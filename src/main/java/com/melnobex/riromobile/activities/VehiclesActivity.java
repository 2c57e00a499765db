/*
 * Lets the user pick a vehicle from Globals.Setup.Vehicles for the current credentials set. On
 * create it refills the vehicle list and adapter kept in Globals with one title/subtitle row per
 * vehicle. A tap saves credentials with the chosen vehicle's id placed at the current credentials
 * index, then closes with a result code. Globals.Setup must already be loaded, since onCreate
 * reads its vehicles without a null check.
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

/**
 * Activity to select the vehicle of the current credentials from the setup's vehicle list.
 */
public class VehiclesActivity extends AppCompatActivity {
    /**
     * Reference to this activity, used by the click listener to reach the activity's context,
     * result and finish.
     */
    private VehiclesActivity me = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicles);

        getSupportActionBar().setIcon(R.drawable.ic_launcher);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);

        me = this;

        // The list and its adapter live in Globals and are created only once, so they outlive this
        // activity; the adapter is bound to this exact list object, so it must be cleared in place
        // and never replaced.
        if(Globals.VehiclesListViewList == null) {
            Globals.VehiclesListViewList = new ArrayList<HashMap<String, String>>();
        }

        if(Globals.VehiclesListViewAdapter == null) {
            Globals.VehiclesListViewAdapter = new AlternateColorAdapter(
                    getApplicationContext(),
                    Globals.VehiclesListViewList,
                    R.layout.layout_listview_two_lines,
                    new String[]{"title", "subtitle"},
                    new int[]{R.id.title, R.id.subtitle});
        }

        // Row i is built from Setup.Vehicles entry i, which lets the click handler turn a row
        // position straight into a vehicle.
        Globals.VehiclesListViewList.clear();
        for(int i = 0; i < Globals.Setup.Vehicles.size(); i++) {
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("title", Globals.Setup.Vehicles.get(i).GetTitle());
            hashMap.put("subtitle", Globals.Setup.Vehicles.get(i).GetSubtitle());
            Globals.VehiclesListViewList.add(hashMap);
        }
        // Without this the reused adapter would keep showing rows from an earlier opening.
        Globals.VehiclesListViewAdapter.notifyDataSetChanged();

        ListView lvVehicles = findViewById(R.id.lvVehicles);
        lvVehicles.setAdapter(Globals.VehiclesListViewAdapter);
        lvVehicles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Only the vehicle value at WebServiceCredentialsIndex is replaced, while the
                // other three lists are passed on unchanged. The vehicle lookup runs as an
                // argument, before UpdateCredentials clears Globals.Setup, so it still sees the
                // loaded setup.
                Globals.UpdateCredentials(
                        me.getApplicationContext(),
                        Globals.WebServiceWSKey,
                        Globals.WebServiceDepotUserDefinedId,
                        Globals.WebServiceDriverUserDefinedId,
                        Tools.ReplaceNthValue(
                                Globals.WebServiceVehicleUserDefinedId,
                                Globals.Setup.Vehicles.get(position).UserDefinedId,
                                Globals.WebServiceCredentialsIndex));
                // The caller receives cResultCodeVehicleCredentialsSaved (1004) and can tell that
                // new credentials were stored.
                me.setResult(Consts.cResultCodeVehicleCredentialsSaved);
                me.finish();
        }});
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_vehicles, menu);
        return true;
    }
}
