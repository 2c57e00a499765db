/*
 * Shows one stop of the current route and lets the user step through the route, call the stop,
 * notify it of the arrival time and start navigation to it. Everything is read from the shared
 * Globals.Stop and Globals.Route, and a left/right or up/down swipe replaces Globals.Stop before
 * the texts and buttons are refreshed. Calling and waypoint navigation may first need a runtime
 * permission, and the permission callback then finishes the call or the navigation. A notification
 * goes out either as a prefilled SMS or as an HTTP request that runs in a background task while a
 * progress dialog is shown.
 */
package com.melnobex.riromobile.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.melnobex.riromobile.Navigation;
import com.melnobex.riromobile.R;
import com.melnobex.riromobile.globals.Consts;
import com.melnobex.riromobile.globals.Globals;
import com.melnobex.riromobile.globals.Tools;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.regex.Matcher;

public class StopActivity extends AppCompatActivity
	implements View.OnTouchListener
{
	/**
	 * This activity, passed to Navigation as its context.
	 */
	private Activity me = null;
	/**
	 * Non-null only while a notification request is running, so a second selection in the dialog
	 * cannot start a second request.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * The activity itself, because a ProgressDialog needs an activity context and not the
	 * application context.
	 */
	private Context progressDialogContext = null;
	/**
	 * -1 means no press has been recorded yet. The value is set on ACTION_DOWN and reset after
	 * each ACTION_UP.
	 */
	private float downTouchX = -1;
	private float downTouchY = -1;
	
	/**
	 * The chosen number, kept in a field because dial() may run later from
	 * onRequestPermissionsResult once the CALL_PHONE permission has been granted.
	 */
	private String phone = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		this.me = this;
		this.progressDialogContext = this;
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stop);
		
		getSupportActionBar().setIcon(R.drawable.ic_launcher);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME|ActionBar.DISPLAY_SHOW_TITLE);
		
		ScrollView svStop = findViewById(R.id.svStop);
		svStop.setOnTouchListener(this);
		
		setTitle(Globals.GetLabel());
		
		// Marks the stop as viewed before its texts are shown, so the stops list is updated as
		// soon as the screen opens.
		setStopViewed();
		setStopTexts();

		Button bCall = findViewById(R.id.bCall); 
		// Calling needs telephony hardware and at least one number. The same checks are repeated
		// after each swipe.
		bCall.setEnabled(Globals.FeatureTelephonyAvailable && Globals.Stop.Phone.length() > 0);
		
		Button bNotification = findViewById(R.id.bNotification); 
		bNotification.setEnabled(isNotificationEnabled());

		Button bNavigate = findViewById(R.id.bNavigate);
		bNavigate.setEnabled(Globals.NavigationType != Consts.cNotDefined);
		
		Button bActivities = findViewById(R.id.bActivities); 
		bActivities.setEnabled(Globals.Stop.GetActivities().length() > 0);
	}
	
	//notification is sent via URL or SMS
	private boolean isNotificationEnabled() { return Tools.GetNotificationURL().length() > 0 || Tools.GetNotification().length() > 0 && Globals.FeatureTelephonyAvailable && Globals.Stop.Phone.length() > 0; }
	
	@Override
	public boolean onTouch(View v, MotionEvent touchEvent)
	{
		final float touchX = touchEvent.getX();
		final float touchY = touchEvent.getY();
		
		switch(touchEvent.getAction())
		{
			case MotionEvent.ACTION_DOWN:
					downTouchX = touchX;
					downTouchY = touchY;
				break;
	
			case MotionEvent.ACTION_UP:

				final int SWIPE_MIN_DISTANCE = 200;

				int direction = 0;
				
				// A drag of more than 200 px to the right or down gives -1, which means the
				// previous stop. More than 200 px to the left or up gives +1, the next stop. The
				// first test wins, so a drag of +250 in X and -300 in Y still goes back.
				if(touchX - downTouchX > SWIPE_MIN_DISTANCE || touchY - downTouchY > SWIPE_MIN_DISTANCE)
					direction = -1;
				else
					if(touchX - downTouchX < -SWIPE_MIN_DISTANCE || touchY - downTouchY < -SWIPE_MIN_DISTANCE)
						direction = 1;
				
				if(direction != 0)
				{
					int stopIndex = Globals.GetStopIndex();
					
					// GetStopIndex returns cNotDefined when the stop is not in the route, and there
					// is no wrap-around at either end. A swipe there does nothing.
					if(stopIndex != Consts.cNotDefined && stopIndex + direction >= 0 && stopIndex + direction < Globals.Route.Stops.size())
					{
						Globals.Stop = Globals.Route.Stops.get(stopIndex + direction);
					
						setStopViewed();
						setStopTexts();
					
						// Refreshes the buttons that depend on the stop. The navigate button
						// depends only on the navigation type, so it is left as it is.
						Button bCall = findViewById(R.id.bCall); 
						bCall.setEnabled(Globals.FeatureTelephonyAvailable && Globals.Stop.Phone.length() > 0);
						
						Button bNotification = findViewById(R.id.bNotification); 
						bNotification.setEnabled(isNotificationEnabled());
						
						Button bActivities = findViewById(R.id.bActivities); 
						bActivities.setEnabled(Globals.Stop.GetActivities().length() > 0);
					}
				}
				
				downTouchX = -1;
				downTouchY = -1;
				
			break;
		}

        // Every touch event is reported as handled.
        return true;				
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.activity_stop, menu);
		
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			case Consts.cRequestPermissionAccessFineLocation:
				// The request was for ACCESS_FINE_LOCATION from onNavigate, so a grant goes
				// straight on to the navigation that was asked for.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					Globals.Logger.Add(getApplicationContext(), Globals.LogLogging, Consts.cTrafficLightIdGreen, MessageFormat.format(getApplicationContext().getResources().getString(R.string.app_permission_granted), Manifest.permission.ACCESS_FINE_LOCATION));
					
					startNavigation();
				}
				else
				{
					Globals.Logger.Add(getApplicationContext(), Globals.LogLogging, Consts.cTrafficLightIdRed, MessageFormat.format(getApplicationContext().getResources().getString(R.string.app_permission_denied), Manifest.permission.ACCESS_FINE_LOCATION));
					
				}
				return;

			case Consts.cRequestPermissionCallPhone:
				// The request was for CALL_PHONE from call(). On a grant the number already held
				// in phone is dialed.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					Globals.Logger.Add(getApplicationContext(), Globals.LogLogging, Consts.cTrafficLightIdGreen, MessageFormat.format(getApplicationContext().getResources().getString(R.string.app_permission_granted), Manifest.permission.CALL_PHONE));
					
					dial();
				}
				else
				{
					Globals.Logger.Add(getApplicationContext(), Globals.LogLogging, Consts.cTrafficLightIdRed, MessageFormat.format(getApplicationContext().getResources().getString(R.string.app_permission_denied), Manifest.permission.CALL_PHONE));
				}
				
				return;
		}
	}

	private void setStopViewed()
	{
		Globals.Stop.Viewed = true;
		// Uses the shared adapter that StopsActivity creates, so the viewed mark shows in the
		// stops list when the user returns to it.
		Globals.StopsListViewAdapter.notifyDataSetChanged();
	}

	private void setStopTexts()
	{
		TextView tvStopTitle = findViewById(R.id.tvStopTitle);
		// The stop number is 1-based and padded to two digits, so StopNo 4 shows as "05".
		// ArrivalTime is day-shifted seconds and is converted back before it is formatted as a
		// time.
		tvStopTitle.setText(String.format("%02d", Globals.Stop.StopNo + 1) + " | " + Tools.Sec2Time(Tools.DayShiftedSec2UnshiftedSec(Globals.Stop.ArrivalTime)) + " | " + Globals.Stop.Name);
		
		TextView tvAddress = findViewById(R.id.tvAddress);
		tvAddress.setText(Globals.Stop.GetAddress());
		
		TextView tvTimeWindow = findViewById(R.id.tvTimeWindow);
		tvTimeWindow.setText(Tools.TimeWindowFormatter(Globals.Stop.TW1F, Globals.Stop.TW1T, Globals.Stop.TW2F, Globals.Stop.TW2T));
		
		TextView tvPhone = findViewById(R.id.tvPhone);
		// An empty field shows Consts.cNoValueString instead of being left blank.
		tvPhone.setText(Globals.Stop.Phone.length() > 0 ? Globals.Stop.Phone : Consts.cNoValueString);
		
		String location = Globals.Stop.GetLocationComments();
		TextView tvLocationComment = findViewById(R.id.tvLocationComment);
		tvLocationComment.setText(location.length() > 0 ? location : Consts.cNoValueString);

		String orderId = Globals.Stop.GetOrderUserDefinedIds();
		TextView tvOrdersUserDefinedId = findViewById(R.id.tvOrdersUserDefinedId);
		tvOrdersUserDefinedId.setText(orderId.length() > 0 ? orderId : Consts.cNoValueString);

		TextView tvOrdersComment = findViewById(R.id.tvOrdersComment);
		tvOrdersComment.setText(Globals.Stop.GetOrderComments().length() > 0 ? Globals.Stop.GetOrderComments() : Consts.cNoValueString);
	}
	
	private void toastError()
	{
		Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.app_error_check_log), Toast.LENGTH_LONG).show();
	}

	public void onCallClick(View view)
	{
		// Phone may hold several numbers separated by commas. With more than one, the user picks
		// from a list, and spaces are removed before dialing.
		final String[] phones = Globals.Stop.Phone.split(",");
		
		if(phones.length > 1)
		{
			AlertDialog.Builder aBuilder = new AlertDialog.Builder(this);
			aBuilder.setTitle(getApplicationContext().getResources().getString(R.string.activity_stop_call));
			aBuilder.setItems(phones, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					phone = phones[which].replace(" ", "");
					call();
				}
			});
			
			aBuilder.show();
		}
		else
		{
			phone = phones[0].replace(" ", "");
			call();
		}
	}
	
	private void call()
	{
		// The permission is requested only when Tools says runtime permissions apply and it has
		// not yet been granted. Otherwise the call is placed directly.
		if(Tools.PermissionHaveToBeGranted() && ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CALL_PHONE}, Consts.cRequestPermissionCallPhone);
		else
			dial();
	}
	
	private void dial()
	{
		try
		{
			// ACTION_CALL places the call without a confirmation step, which is why CALL_PHONE is
			// needed.
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			callIntent.setData(Uri.parse("tel:" + phone));
			
			startActivity(callIntent);
		}
		catch(SecurityException se)
		{
			Globals.Logger.Add(getApplicationContext(), Globals.LogLogging, Consts.cTrafficLightIdRed, se.getMessage());
			
			toastError();
		}		
	}
	
	public void onNotification(View view)
	{
		int secsToArrival;
		
		int stop = Globals.GetStopIndex();
		
		// The driving time is counted from the previous stop's departure, or from the route's
		// departure when the index is not above 0. Example: arrival 36000 and previous departure
		// 34200 give 1800 s, so arrivalTime is now plus 30 minutes.
		if(stop > 0)
			secsToArrival = Globals.Stop.ArrivalTime - Globals.Route.Stops.get(stop - 1).DepartureTime;
		else
			secsToArrival = Globals.Stop.ArrivalTime - Globals.Route.DepartureTime;

		Calendar arrivalTime = Calendar.getInstance();
		arrivalTime.add(Calendar.SECOND, secsToArrival);

		String notificationURL = Tools.GetNotificationURL();
		
		// With no URL the notification is an SMS. A template containing {d} or {t} is filled with
		// the computed duration and clock time and sent at once. Otherwise the user chooses a
		// minutes value first.
		if(notificationURL.length() == 0)
		{
			String notification = Tools.GetNotification();
			
			if(notification.contains("{d}") || notification.contains("{t}"))
			{
				notification = notification.replaceAll("\\{d\\}", Tools.Sec2Time(secsToArrival));
				notification = notification.replaceAll("\\{t\\}", Tools.Calendar2Time(arrivalTime));
				
				Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
				// The comma-separated numbers are joined with semicolons so that the SMS app gets
				// every recipient.
				smsIntent.setData(Uri.parse("smsto: " + Globals.Stop.Phone.replace(",", ";")));
				smsIntent.putExtra("sms_body", notification);
				startActivity(smsIntent);		
			}
			else
			{
				// Fixed choices of minutes before arrival shown to the user. The chosen value
				// replaces {minutesToArrival}.
				final int[] minutesToArrivalOptions = {10, 20, 30, 60, 90};
				
				String[] minutesToArrivalOptionsText = new String[minutesToArrivalOptions.length];
				
				for(int o = 0; o < minutesToArrivalOptions.length; o++)
					minutesToArrivalOptionsText[o] = MessageFormat.format(getApplicationContext().getResources().getString(R.string.activity_stop_notification_arrival_in_minutes), minutesToArrivalOptions[o]);

				AlertDialog.Builder aBuilder = new AlertDialog.Builder(this);
				aBuilder.setTitle(getApplicationContext().getResources().getString(R.string.activity_stop_notification_arrival_in));
				aBuilder.setItems(minutesToArrivalOptionsText, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						String notification = Tools.GetNotification();
						
						// quoteReplacement stops $ or \ in the order ids from being read as group
						// references by replaceAll.
						notification = notification.replaceAll("\\{orderUserDefinedIds\\}", Matcher.quoteReplacement(Globals.Stop.GetNotificationOrderUserDefinedIds(", ")));
						notification = notification.replaceAll("\\{minutesToArrival\\}", Integer.toString(minutesToArrivalOptions[which]));
						
						Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
						smsIntent.setData(Uri.parse("smsto: " + Globals.Stop.Phone.replace(",", ";")));
						smsIntent.putExtra("sms_body", notification);
						startActivity(smsIntent);
					}
				});
				
				aBuilder.show();
			}
		}
		else
		{
			final int[] minutesToArrivalOptions = {10, 20, 30, 60, 90};
			
			String[] minutesToArrivalOptionsText = new String[minutesToArrivalOptions.length];
			
			for(int o = 0; o < minutesToArrivalOptions.length; o++)
				minutesToArrivalOptionsText[o] = MessageFormat.format(getApplicationContext().getResources().getString(R.string.activity_stop_notification_arrival_in_minutes), minutesToArrivalOptions[o]);

			AlertDialog.Builder aBuilder = new AlertDialog.Builder(this);
			aBuilder.setTitle(getApplicationContext().getResources().getString(R.string.activity_stop_notification_arrival_in));
			aBuilder.setItems(minutesToArrivalOptionsText, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// The progress dialog doubles as a busy flag. It is shown before the task
					// starts and cleared when the task ends.
					if(progressDialog == null)
					{
						progressDialog = ProgressDialog.show(progressDialogContext, "", getApplicationContext().getResources().getString(R.string.activity_stop_sending_notification));
						new SendNotificationTask(notificationURL, minutesToArrivalOptions[which]).execute();
					}
				}
			});
			
			aBuilder.show();
		}
	}
	
	/**
	 * Sends the URL notification off the UI thread, with the same placeholders as the SMS text and
	 * the order-id delimiter taken from the setup's Other parameters. It logs the elapsed time and
	 * the response body, and shows a toast on success or failure.
	 */
	private class SendNotificationTask extends AsyncTask<Integer, Void, Integer>
	{
		private static final String NOTIFICATION_ORDER_USER_DEFINED_IDS_DELIMITER_PARAMETER = "notificationOrderNumberDelimiter";
		private static final String NOTIFICATION_METHOD_PARAMETER = "notificationMethod";

		private String notificationURL = "";
		private int minutesToArrival = -1;
		
		public SendNotificationTask(String notificationURL, int minutesToArrival)
		{
			this.notificationURL = notificationURL;
			this.minutesToArrival = minutesToArrival;
		}
		
		@Override
		protected Integer doInBackground(Integer... params)
		{
			String notificationURL = Tools.GetNotificationURL();
			String notificationOrderUserDefinedIdsDelimiter = Tools.GetParameterValue(NOTIFICATION_ORDER_USER_DEFINED_IDS_DELIMITER_PARAMETER, Globals.Setup.Other);  
			String method = Tools.GetParameterValue(NOTIFICATION_METHOD_PARAMETER, Globals.Setup.Other);
			
			notificationURL = notificationURL.replaceAll("\\{orderUserDefinedIds\\}", Matcher.quoteReplacement(Globals.Stop.GetNotificationOrderUserDefinedIds(notificationOrderUserDefinedIdsDelimiter)));
			notificationURL = notificationURL.replaceAll("\\{minutesToArrival\\}", Integer.toString(minutesToArrival));
			
			try
			{				
				long beforeTimeInMillis = Calendar.getInstance().getTimeInMillis();

				URLConnection connection = null;
				
				// Any method other than GET is sent as a POST: the part before "?" is the endpoint
				// and the query string becomes the request body.
				if(method.equalsIgnoreCase("GET"))
				{
					URL url = new URL(notificationURL);
					connection = url.openConnection();
				}
				else
				{
					String[] urls = notificationURL.split("\\?");
					
					connection = new URL(urls[0]).openConnection();
					// setDoOutput(true) turns the HttpURLConnection request into a POST.
					connection.setDoOutput(true); // Triggers POST.
					OutputStream outputStream = connection.getOutputStream();
					OutputStreamWriter wr = new OutputStreamWriter(outputStream);
					
					wr.write(urls[1]);
					wr.flush();
					wr.close();
				}
				
				BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				
				// The elapsed time covers the request up to the point where the response stream is
				// opened. Reading the body is not included.
				long afterTimeInMillis = Calendar.getInstance().getTimeInMillis();

				String inputLine;
				StringBuffer response = new StringBuffer();
				
				while((inputLine = in.readLine()) != null)
					response.append(inputLine);
				
				in.close();
				
				// print result
				Globals.Logger.Add(getApplicationContext(), Globals.LogLogging, Consts.cTrafficLightIdGreen, MessageFormat.format(getApplicationContext().getResources().getString(R.string.activity_stop_notification_sent_log), Globals.Stop.GetOrderUserDefinedIds(), Tools.NumFormatter((afterTimeInMillis - beforeTimeInMillis), 0), response.toString()));
				
				// Toasts must be shown on the UI thread, and doInBackground does not run there.
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.activity_stop_notification_sent), Toast.LENGTH_LONG).show();
					}
				});
			}	
			catch(Exception ex)
			{
				Globals.Logger.Add(getApplicationContext(), Globals.LogLogging, Consts.cTrafficLightIdRed, MessageFormat.format(getApplicationContext().getResources().getString(R.string.app_error), ex.toString()));
				
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.app_error_check_log), Toast.LENGTH_LONG).show();
					}	 
				});
			}
					
			// Resetting the field to null lets the next dialog selection start a new request.
			if(progressDialog != null)
			{
				progressDialog.dismiss();
				progressDialog = null;
			}
			
			return 0;
		}
	}
	
	public void onNavigate(View view)
	{
		// Location permission is asked for only when the navigation type uses waypoints. Other
		// types start navigation at once.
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
	
	private void startNavigation()
	{
		Navigation navigation = new Navigation(me);
		// Navigates to the stop's coordinates in the order X, Y.
		navigation.Navigate(Globals.Stop.GeoX, Globals.Stop.GeoY);
	}
	
	public void onActivities(View view)
	{
		Intent intent = new Intent(this, ActivitiesActivity.class);
		
		startActivity(intent);
	}
}
