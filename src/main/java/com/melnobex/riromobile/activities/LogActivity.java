/*
 * Shows the in-memory log entries and offers menu items to start and stop the GPS service, GPS
 * logging and log logging. Each entry in Globals.Logger.Logs becomes a title/subtitle row in
 * logsList. updateLogsList rebuilds that list in place, so the single adapter built in onCreate
 * stays bound to it. Every menu action that writes to the log then calls updateLogsList and
 * notifyDataSetChanged. onPrepareOptionsMenu enables only the items that fit the current GPS and
 * logging state. Actions that may need a runtime permission either run at once or request it
 * first, and onRequestPermissionsResult resumes the matching action when the permission is
 * granted.
 */
package com.melnobex.riromobile.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.melnobex.riromobile.R;
import com.melnobex.riromobile.adapters.AlternateColorAdapter;
import com.melnobex.riromobile.globals.Consts;
import com.melnobex.riromobile.globals.Globals;
import com.melnobex.riromobile.globals.Tools;
import com.melnobex.riromobile.gps.GPS;
import com.melnobex.riromobile.types.tLog;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LogActivity extends AppCompatActivity {

    /**
     * The adapter holds this exact list object. For that reason updateLogsList clears and refills
     * it rather than replacing it.
     */
    private List<HashMap<String, String>> logsList = null;
    private AlternateColorAdapter logsListViewAdapter = null;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);
		getSupportActionBar().setIcon(R.drawable.ic_launcher);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME|ActionBar.DISPLAY_SHOW_TITLE);

        // Runs before the adapter is built so that the adapter receives a non-null, already filled
        // list.
        updateLogsList();
        logsListViewAdapter = new AlternateColorAdapter(this, logsList, R.layout.layout_listview_two_lines, new String[] {"title", "subtitle" }, new int[] { R.id.title, R.id.subtitle });
    	ListView listView = findViewById(R.id.lvLogs);
        listView.setAdapter(logsListViewAdapter);
	}
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_log, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// With no setup, or with GPS disabled, all four GPS items are off. With GPS enabled, the
		// start and stop service items follow whether GPS.GPSService is set. The logging items can
		// only be toggled while GPS.GPSService is non-null.
		if (Globals.Setup != null && Globals.Setup.GPSEnabled) {
			if (GPS.GPSService != null) {
				menu.findItem(R.id.menu_start_gps_service).setEnabled(false);
				menu.findItem(R.id.menu_stop_gps_service).setEnabled(true);
				if (Globals.GPSLogging) {
					menu.findItem(R.id.menu_start_gps_logging).setEnabled(false);
					menu.findItem(R.id.menu_stop_gps_logging).setEnabled(true);
				}
				else {
					menu.findItem(R.id.menu_start_gps_logging).setEnabled(true);
					menu.findItem(R.id.menu_stop_gps_logging).setEnabled(false);
				}
			}
			else {
				menu.findItem(R.id.menu_start_gps_service).setEnabled(true);
				menu.findItem(R.id.menu_stop_gps_service).setEnabled(false);
				menu.findItem(R.id.menu_start_gps_logging).setEnabled(false);
				menu.findItem(R.id.menu_stop_gps_logging).setEnabled(false);
			}
		}
		else {
			menu.findItem(R.id.menu_start_gps_service).setEnabled(false);
			menu.findItem(R.id.menu_stop_gps_service).setEnabled(false);
			menu.findItem(R.id.menu_start_gps_logging).setEnabled(false);
			menu.findItem(R.id.menu_stop_gps_logging).setEnabled(false);
		}
		// Log logging does not depend on the GPS state, and exactly one of its two items is
		// enabled at any time.
		if (Globals.LogLogging) {
			menu.findItem(R.id.menu_start_log_logging).setEnabled(false);
			menu.findItem(R.id.menu_stop_log_logging).setEnabled(true);
		}
		else {
			menu.findItem(R.id.menu_start_log_logging).setEnabled(true);
			menu.findItem(R.id.menu_stop_log_logging).setEnabled(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.menu_start_gps_service:
			    // If Tools.PermissionHaveToBeGranted returns false, no permission check is made
			    // and the action runs directly. Otherwise a missing permission is requested, and
			    // the action waits for onRequestPermissionsResult.
			    if (Tools.PermissionHaveToBeGranted()) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, Consts.cRequestPermissionAccessFineLocation);
                    }
                    else {
                        bindGPSService();
                    }
                }
                else {
                    bindGPSService();
                }
				return true;
			case R.id.menu_stop_gps_service:
				GPS.UnbindGPSService(getApplicationContext());
				// The list is rebuilt after the action so that any entries it logged appear at
				// once.
				updateLogsList();
				logsListViewAdapter.notifyDataSetChanged();
				return true;
			case R.id.menu_start_gps_logging:
                if (Tools.PermissionHaveToBeGranted()) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Consts.cRequestPermissionWriteExternalStorageGPSLogging);
                    }
                    else {
                        startGPSLogging();
                    }
                }
                else {
                    startGPSLogging();
                }
				return true;
			case R.id.menu_stop_gps_logging:
				// The flag is cleared first, so the stop message is logged under the new state.
				Globals.GPSLogging = false;
				Globals.Logger.Add(getApplicationContext(), Globals.LogLogging, Consts.cTrafficLightIdGreen, getResources().getString(R.string.service_gps_logging_stopped));
				updateLogsList();
				logsListViewAdapter.notifyDataSetChanged();
				return true;
			case R.id.menu_start_log_logging:
                if (Tools.PermissionHaveToBeGranted()) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Consts.cRequestPermissionWriteExternalStorageLogLogging);
                    }
                    else {
                        startLogLogging();
                    }
                }
                else {
                    startLogLogging();
                }
				return true;
			case R.id.menu_stop_log_logging:
				// As in startLogLogging, the status message passes false where the other log calls
				// pass Globals.LogLogging.
				Globals.LogLogging = false;
				Globals.Logger.Add(getApplicationContext(), false, Consts.cTrafficLightIdGreen, getResources().getString(R.string.activity_log_log_logging_stopped));
				updateLogsList();
				logsListViewAdapter.notifyDataSetChanged();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked, because each request asks for a single
        // permission. An empty result array is treated as a denial, and unknown request codes are
        // ignored.
        switch (requestCode) {
            case Consts.cRequestPermissionAccessFineLocation: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Globals.Logger.Add(getApplicationContext(), Globals.LogLogging, Consts.cTrafficLightIdGreen, MessageFormat.format(getApplicationContext().getResources().getString(R.string.app_permission_granted), Manifest.permission.ACCESS_FINE_LOCATION));
                    bindGPSService();
                }
                else {
					Globals.Logger.Add(getApplicationContext(), Globals.LogLogging, Consts.cTrafficLightIdRed, MessageFormat.format(getApplicationContext().getResources().getString(R.string.app_permission_denied), Manifest.permission.ACCESS_FINE_LOCATION));
                }
                break;
            }
            // The two storage codes ask for the same permission but resume different actions. That
            // is why they are kept separate.
            case Consts.cRequestPermissionWriteExternalStorageGPSLogging: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Globals.Logger.Add(getApplicationContext(), Globals.LogLogging, Consts.cTrafficLightIdGreen, MessageFormat.format(getApplicationContext().getResources().getString(R.string.app_permission_granted), Manifest.permission.WRITE_EXTERNAL_STORAGE));
                    startGPSLogging();
                }
                else {
					Globals.Logger.Add(getApplicationContext(), Globals.LogLogging, Consts.cTrafficLightIdRed, MessageFormat.format(getApplicationContext().getResources().getString(R.string.app_permission_denied), Manifest.permission.WRITE_EXTERNAL_STORAGE));
                }
                break;
            }
            case Consts.cRequestPermissionWriteExternalStorageLogLogging: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Globals.Logger.Add(getApplicationContext(), Globals.LogLogging, Consts.cTrafficLightIdGreen, MessageFormat.format(getApplicationContext().getResources().getString(R.string.app_permission_granted), Manifest.permission.WRITE_EXTERNAL_STORAGE));
                    startLogLogging();
                }
                else {
					Globals.Logger.Add(getApplicationContext(), Globals.LogLogging, Consts.cTrafficLightIdRed, MessageFormat.format(getApplicationContext().getResources().getString(R.string.app_permission_denied), Manifest.permission.WRITE_EXTERNAL_STORAGE));
                }
                break;
            }
        }
    }

    /**
     * Shared by the direct menu path and the permission-granted path, so both bind the service and
     * refresh the list in the same way.
     */
    private void bindGPSService() {
        GPS.BindGPSService(getApplicationContext());
        updateLogsList();
        logsListViewAdapter.notifyDataSetChanged();
    }

    /**
     * Shared by the direct menu path and the permission-granted path. The flag is set before the
     * start message is logged.
     */
    private void startGPSLogging() {
        Globals.GPSLogging = true;
        Globals.Logger.Add(getApplicationContext(), Globals.LogLogging, Consts.cTrafficLightIdGreen, getResources().getString(R.string.service_gps_logging_started));
        updateLogsList();
        logsListViewAdapter.notifyDataSetChanged();
    }

    private void startLogLogging() {
        Globals.LogLogging = true;
        // At this point Globals.LogLogging is already true, but this entry is still added with
        // false, matching the stop message.
        Globals.Logger.Add(getApplicationContext(), false, Consts.cTrafficLightIdGreen, getResources().getString(R.string.activity_log_log_logging_started));
        updateLogsList();
        logsListViewAdapter.notifyDataSetChanged();
    }

    /**
     * Copies Globals.Logger.Logs in order into title/subtitle rows. The first call creates the
     * list, and later calls clear it in place so the adapter's reference stays valid. The callers
     * still have to call notifyDataSetChanged afterwards.
     */
    private void updateLogsList() {
        tLog log;
        HashMap<String, String> item;
        if (logsList == null) {
        	logsList = new ArrayList<HashMap<String, String>>();
        }
        else {
        	logsList.clear();
        }
        for (int i=0; i<Globals.Logger.Logs.size(); i++){
        	log = Globals.Logger.Logs.get(i);
	        item = new HashMap<String, String>();
	        item.put("title", log.GetTitle(getApplicationContext()));
	        item.put("subtitle", log.GetSubtitle(getApplicationContext()));
	        logsList.add(item);
        }
    }
    
}
