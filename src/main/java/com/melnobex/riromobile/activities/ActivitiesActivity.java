/*
 * Shows every activity of the current stop's orders as checkboxes, grouped under their activity
 * group, and sends the resulting finished states to a web address taken from the setup. onCreate
 * builds one checkbox per tActivity and stores it on that activity object, and each box's listener
 * keeps tActivity.Finished in step with the box. The select-all box flips every stored checkbox,
 * which fires each box's own listener in turn. onSendClick asks for confirmation, shows a progress
 * dialog and starts SendActivitiesStatusesTask, which builds the request, sends it, logs the reply
 * and closes the dialog. The progressDialog field also acts as a busy flag, so Yes is ignored
 * while a send is still in progress.
 */
package com.melnobex.riromobile.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.melnobex.riromobile.R;
import com.melnobex.riromobile.globals.Consts;
import com.melnobex.riromobile.globals.Globals;
import com.melnobex.riromobile.globals.Tools;
import com.melnobex.riromobile.types.tActivity;
import com.melnobex.riromobile.types.tActivityGroup;
import com.melnobex.riromobile.types.tOrder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.regex.Matcher;

public class ActivitiesActivity extends AppCompatActivity {

	/**
	 * Runs the upload off the UI thread. It is started with no arguments and always returns 0, so
	 * all feedback reaches the user only through the log and toasts.
	 */
	private class SendActivitiesStatusesTask extends AsyncTask<Integer, Void, Integer> {

	    /**
	     * Keys looked up in Globals.Setup.Other. Any {statuses} placeholder in the URL value is
	     * replaced with the stop's activity statuses, joined using the delimiter value.
	     */
	    private static final String ACTIVITIES_URL_PARAMETER = "activitiesURL";
	    private static final String ACTIVITIES_DELIMITER_PARAMETER = "activitiesDelimiter";
	    private static final String ACTIVITIES_METHOD_PARAMETER = "activitiesMethod";

		@Override
		protected Integer doInBackground(Integer ... args) {
        	String url = Tools.GetParameterValue(ACTIVITIES_URL_PARAMETER, Globals.Setup.Other);
        	String delimiter = Tools.GetParameterValue(ACTIVITIES_DELIMITER_PARAMETER, Globals.Setup.Other);
        	String method = Tools.GetParameterValue(ACTIVITIES_METHOD_PARAMETER, Globals.Setup.Other);
        	// The statuses text is quoted, so a '$' or '\' in it stays literal text.
        	url = url.replaceAll("\\{statuses\\}", Matcher.quoteReplacement(Globals.Stop.GetActivitiesStatuses(delimiter)));
            try {
                URLConnection connection;
                // Timing starts before the connection is made and stops once the response stream
                // is obtained. The logged duration therefore covers connecting and the request,
                // but not reading the reply body.
                long startTimestamp = Calendar.getInstance().getTimeInMillis();
                // The method is compared ignoring case, so "get" also counts as GET. Any other
                // value takes the body-sending branch.
                if (method.equalsIgnoreCase("GET")) {
                    connection = new URL(url).openConnection();
                }
                else {
                    // Query part of the URL is sent as the request body
                    String [] urlParts = url.split("\\?");
                    // Only the text before the first '?' becomes the address, and urlParts[1] is
                    // the text between the first '?' and any second one. For example,
                    // "host/path?x=1&s=A;B" is sent to host/path with the body "x=1&s=A;B". For an
                    // HTTP URL, setDoOutput(true) makes the request a POST.
                    connection = new URL(urlParts[0]).openConnection();
                    connection.setDoOutput(true);
                    OutputStream stream = connection.getOutputStream();
                    OutputStreamWriter writer = new OutputStreamWriter(stream);
                    writer.write(urlParts[1]);
                    writer.flush();
                    // The body has to be fully written and closed before getInputStream, because
                    // that call completes the request and waits for the reply.
                    writer.close();
                }
                // Network and protocol failures surface here as exceptions and are handled by the
                // catch below.
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                long stopTimestamp = Calendar.getInstance().getTimeInMillis();
                String response;
                StringBuffer responseBuffer = new StringBuffer();
                // Lines are joined with no separator, so a multi-line reply is logged as a single
                // string.
                while ((response = reader.readLine()) != null) {
                    responseBuffer.append(response);
                }
                reader.close();
                // The success entry carries the stop's order ids, the elapsed milliseconds passed
                // through Tools.NumFormatter, and the raw reply text.
                Globals.Logger.Add(getApplicationContext(), Globals.LogLogging, Consts.cTrafficLightIdGreen, MessageFormat.format(getApplicationContext().getResources().getString(R.string.activity_activities_activities_sent_log), Globals.Stop.GetOrderUserDefinedIds(), Tools.NumFormatter(stopTimestamp - startTimestamp, 0), responseBuffer.toString()));
                // Toasts have to be shown on the UI thread, so this background thread posts them
                // through runOnUiThread.
                runOnUiThread(new Runnable() {
					@Override
					public void run() {
                        Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.activity_activities_activities_sent), Toast.LENGTH_LONG).show();
					}
				});
            }
            catch (Exception e) {
                // Any exception, from a malformed URL to a failed connection, is logged in red
                // with its text, and the user is told to check the log.
                Globals.Logger.Add(getApplicationContext(), Globals.LogLogging, Consts.cTrafficLightIdRed, MessageFormat.format(getApplicationContext().getResources().getString(R.string.app_error), e.toString()));
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.app_error_check_log), Toast.LENGTH_LONG).show();
					}
				});
            }
            // Reached on both the success and the failure path. Resetting the field to null is
            // what lets onSendClick start another send.
            if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
            return 0;
        }
	}

	/**
	 * Non-null only while a send is running. onSendClick checks it before starting a task, and the
	 * task sets it back to null when it finishes.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Kept so the anonymous dialog listener, where 'this' is the listener and not the activity,
	 * can pass an activity context to ProgressDialog.show.
	 */
	private Context progressDialogContext = null;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activities);
		getSupportActionBar().setIcon(R.drawable.ic_launcher);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME|ActionBar.DISPLAY_SHOW_TITLE);
		progressDialogContext = this;
		setTitle(Globals.GetLabel());
		((TextView)findViewById(R.id.tvActivitiesTitle)).setText(Globals.Stop.Name+" | "+Globals.Stop.GetOrderUserDefinedIds());
        ((CheckBox)findViewById(R.id.cbSelectAll)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			// Setting each box fires that box's own listener, so toggling select-all also updates
			// every Finished flag.
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				for (tOrder order : Globals.Stop.Orders) {
					for (tActivityGroup activityGroup : order.ActivityGroups) {
						for (tActivity activity : activityGroup.Activities) {
							activity.CheckBox.setChecked(isChecked);
						}
					}
				}
			}
		});
		// For each group the layout gets a large-text heading "Id | Description", then one
		// checkbox per activity, then an empty TextView that serves as a spacer.
		LinearLayout linearLayout = findViewById(R.id.llCheckBoxes);
		for (tOrder order : Globals.Stop.Orders) {
			for (tActivityGroup activityGroup : order.ActivityGroups) {
				TextView textView = new TextView(this);
				textView.setText(activityGroup.Id+" | "+activityGroup.Description);
				textView.setTextAppearance(this, R.style.TextAppearance_AppCompat_Large);
				linearLayout.addView(textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				for (tActivity activity : activityGroup.Activities) {
					// A new checkbox is created on every onCreate and replaces any earlier one on
					// the shared activity object. The select-all loop and the click lookup
					// therefore only reach the boxes of the current screen.
					activity.CheckBox = new AppCompatCheckBox(this);
					activity.CheckBox.setText(activity.Description);
					activity.CheckBox.setTextAppearance(this, R.style.TextAppearance_AppCompat_Large);
					// Starts from the stored Finished value, so states set on an earlier visit
					// show up again.
					activity.CheckBox.setChecked(activity.Finished);
					activity.CheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							// The listener does not capture its activity. It searches all
							// activities for the one whose box is the clicked view, comparing by
							// reference, and copies the new state into Finished.
							for (tOrder order : Globals.Stop.Orders) {
								for (tActivityGroup activityGroup : order.ActivityGroups) {
									for (tActivity activity : activityGroup.Activities) {
										if (activity.CheckBox == buttonView) {
											activity.Finished = isChecked;
										}
									}
								}
							}
						}
					});
					linearLayout.addView(activity.CheckBox, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				}
				textView = new TextView(this);
				textView.setText("");
				linearLayout.addView(textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			}
		}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_activities, menu);
        return true;
    }
    
    /**
     * Asks for confirmation first; only the Yes button starts an upload.
     */
    public void onSendClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getApplicationContext().getResources().getString(R.string.activity_activities_send_confirm));

        // Not cancelable, so the back key cannot dismiss the dialog; the user has to answer Yes or
        // No.
        builder.setCancelable(false);
        builder.setPositiveButton(getApplicationContext().getResources().getString(R.string.app_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	// Skips starting a task if one is already running. The dialog is created before
            	// the task, so the task always has a dialog to dismiss.
            	if (progressDialog == null) {
	                progressDialog = ProgressDialog.show(progressDialogContext, "", getApplicationContext().getResources().getString(R.string.activity_activities_sending_activities));
	                new SendActivitiesStatusesTask().execute();
            	}
            }
        });

        builder.setNegativeButton(getApplicationContext().getResources().getString(R.string.app_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.create().show();
    }
}
