/*
 * Lists every stop of Globals.Route under its date and time span, and opens StopActivity for the
 * stop that is tapped. The list data and adapter are kept in Globals and created only once, so
 * StopActivity can refresh the same adapter when it marks a stop as viewed. The screen also opens
 * the route map, either in the app's own MapActivity or as a Google Maps directions link, and
 * navigates to the depot, asking for location permission first when waypoints are used.
 */
package com.melnobex.riromobile.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.melnobex.riromobile.Navigation;
import com.melnobex.riromobile.R;
import com.melnobex.riromobile.adapters.StopsAdapter;
import com.melnobex.riromobile.globals.Consts;
import com.melnobex.riromobile.globals.Globals;
import com.melnobex.riromobile.globals.Tools;
import com.melnobex.riromobile.types.tStop;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class StopsActivity extends AppCompatActivity
{
	private Activity me = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		this.me = this;

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stops);
		
		getSupportActionBar().setIcon(R.drawable.ic_launcher);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME|ActionBar.DISPLAY_SHOW_TITLE);
		
		Button bNavigate = findViewById(R.id.bNavigate);
		bNavigate.setEnabled(Globals.NavigationType != Consts.cNotDefined);
		
		// The list and adapter are created only once and then reused by later activity instances
		// and by StopActivity.
		if(Globals.StopsListViewList == null)
			Globals.StopsListViewList = new ArrayList<HashMap<String, String>>();
		
		if(Globals.StopsListViewAdapter == null)
			Globals.StopsListViewAdapter = new StopsAdapter
			(
				getApplicationContext(),
				Globals.StopsListViewList,
				R.layout.layout_listview_three_lines_with_time_window,
				new String[] {"title", "subtitle", "comment"},
				new int[] {R.id.title, R.id.subtitle, R.id.comment}
			);
		
		setTitle(Globals.GetLabel());
		
		Date date = Tools.Int2Date(Globals.Route.Date);
		
		TextView tvDate = findViewById(R.id.tvDate);
		// Shows the route date in the device's date format followed by the weekday name, for
		// example "… (Monday)".
		tvDate.setText(DateFormat.getDateFormat(this).format(date) + " (" + DateFormat.format("EEEE", date) + ")");
		
		TextView tvTime = findViewById(R.id.tvTime);
		tvTime.setText
		(
			  Tools.Sec2Time(Tools.DayShiftedSec2UnshiftedSec(Tools.DepartureTimeInsteadOfStartTime() ? Globals.Route.DepartureTime : Globals.Route.StartTime))
			+ "-"
			+ Tools.Sec2Time(Tools.DayShiftedSec2UnshiftedSec(Tools.ArrivalTimeInsteadOfEndTime() ? Globals.Route.ArrivalTime : Globals.Route.EndTime))
		);
		
		// The list is cleared and rebuilt in route order, so each list position matches the same
		// index in Route.Stops, which onItemClick relies on.
		Globals.StopsListViewList.clear();
		
		for(int s = 0; s < Globals.Route.Stops.size(); s++)
		{
			tStop stop = Globals.Route.Stops.get(s);
						
			HashMap<String, String> item = new HashMap<String, String>();
			item.put("title", stop.GetTitle(getApplicationContext()));
			item.put("subtitle", stop.GetSubtitle(getApplicationContext()));
			item.put("comment", stop.GetStopComment());
			
			Globals.StopsListViewList.add(item);
		}
		
		Globals.StopsListViewAdapter.notifyDataSetChanged();
		
		ListView lvStops = findViewById(R.id.lvStops);
		lvStops.setAdapter(Globals.StopsListViewAdapter);
		
		lvStops.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
			{
				// The selected stop becomes the shared Globals.Stop that StopActivity reads.
				Globals.Stop = Globals.Route.Stops.get(position);
				
				Intent intent = new Intent(getApplicationContext(), StopActivity.class);
				
				startActivity(intent);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.activity_stops, menu);
		
		return true;
	}
	
	public void onMapClick(View view)
	{
		if(Globals.Setup.MapEnabled)
		{			
			startActivity(new Intent(this, MapActivity.class));
		}
		else
		{
			// Builds a directions link that starts at the depot, goes through each stop in route
			// order joined by "+to:", and ends back at the depot, with coordinates written as Y,X.
			// With two stops the daddr is S1+to:S2+to:depot.
			String text = "http://maps.google.com/maps?saddr=" + Globals.Route.DepotGeoY + "," + Globals.Route.DepotGeoX + "&daddr=";
			
			for(int s = 0; s < Globals.Route.Stops.size(); s++)
			{
				tStop stop = Globals.Route.Stops.get(s);
				
				text += stop.GeoY + "," + stop.GeoX + "+to:";
			}
			
			text += Globals.Route.DepotGeoY + "," + Globals.Route.DepotGeoX;	
			
			text += "&view=map&sensor=false";
			
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(text));
			startActivity(intent);
		}
	}	

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			case Consts.cRequestPermissionAccessFineLocation:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					Globals.Logger.Add(getApplicationContext(), Globals.LogLogging, Consts.cTrafficLightIdGreen, MessageFormat.format(getApplicationContext().getResources().getString(R.string.app_permission_granted), Manifest.permission.ACCESS_FINE_LOCATION));
					
					// A grant after the request from onNavigateClick goes straight on to the
					// navigation that was asked for.
					startNavigation();
				}
				else
				{
					Globals.Logger.Add(getApplicationContext(), Globals.LogLogging, Consts.cTrafficLightIdRed, MessageFormat.format(getApplicationContext().getResources().getString(R.string.app_permission_denied), Manifest.permission.ACCESS_FINE_LOCATION));
				}
				
				return;
		}
	}
	
	private void startNavigation()
	{
		Navigation navigation = new Navigation(me);
		// Navigation from the stops list always goes to the depot, not to any stop.
		navigation.Navigate(Globals.Route.DepotGeoX, Globals.Route.DepotGeoY);
	}

	
	public void onNavigateClick(View view)
	{
		if(Tools.NavigationTypeWithWaypoints())
		{
			if(Tools.PermissionHaveToBeGranted() && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			{
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, Consts.cRequestPermissionAccessFineLocation);
			}
			else
				startNavigation();
		}
		else
			startNavigation();
	}
}
