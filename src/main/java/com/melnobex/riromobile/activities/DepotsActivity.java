/*
 * Lists the depots the user has credentials for and reports the chosen one back to the caller.
 * Titles come from the ';'-separated Globals.WebServiceWSKey, and subtitles come from the same
 * position in Globals.WebServiceDepotUserDefinedId, so the two strings are read as parallel lists.
 * The row list and its adapter live in Globals: they are created once and refilled on each
 * onCreate. Tapping a row clears global data, records the row position and finishes with
 * Consts.cResultCodeDepots.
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

import java.util.ArrayList;
import java.util.HashMap;

public class DepotsActivity extends AppCompatActivity {

	/**
	 * Lets the anonymous click listener reach the activity, since 'this' inside the listener
	 * refers to the listener.
	 */
	private DepotsActivity me = null;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_depots);
		getSupportActionBar().setIcon(R.drawable.ic_launcher);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME|ActionBar.DISPLAY_SHOW_TITLE);
        me = this;
        if (Globals.DepotsListViewList == null) {
            Globals.DepotsListViewList = new ArrayList<HashMap<String, String>>();
        }
        if (Globals.DepotsListViewAdapter == null) {
            Globals.DepotsListViewAdapter = new AlternateColorAdapter(getApplicationContext(),
                    Globals.DepotsListViewList,
                    R.layout.layout_listview_two_lines,
                    new String[] { "title", "subtitle" },
                    new int[] { R.id.title, R.id.subtitle });
        }

        // Cleared before refilling so that repeated visits do not stack duplicate rows on the
        // shared list.
        Globals.DepotsListViewList.clear();
        String[] depotsTitleArray = Globals.WebServiceWSKey.split(";");
        String[] depotsSubtitleArray = Globals.WebServiceDepotUserDefinedId.split(";");
        // Row i pairs the i-th value of each string. For example, "A;B" and "10;20" give the rows
        // A/10 and B/20.
        for (int i=0; i<depotsTitleArray.length; i++) {
            HashMap<String, String> item = new HashMap<String, String>();
            item.put("title", depotsTitleArray[i]);
            item.put("subtitle", depotsSubtitleArray[i]);
            Globals.DepotsListViewList.add(item);
        }
        Globals.DepotsListViewAdapter.notifyDataSetChanged();

        ListView listView = findViewById(R.id.lvDepots);
        listView.setAdapter(Globals.DepotsListViewAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Global data is cleared first. Then the tapped row's position becomes
                // Globals.WebServiceCredentialsIndex, which selects the matching entry in the
                // credential strings.
                Globals.ClearGlobalData();
                Globals.WebServiceCredentialsIndex = position;
                me.setResult(Consts.cResultCodeDepots);
                me.finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_depots, menu);
        return true;
    }
    
}
