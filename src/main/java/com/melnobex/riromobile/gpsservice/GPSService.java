package com.melnobex.riromobile.gpsservice;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.melnobex.riromobile.R;
import com.melnobex.riromobile.globals.Consts;
import com.melnobex.riromobile.globals.Globals;
import com.melnobex.riromobile.globals.Tools;
import com.melnobex.riromobile.types.tGPSPosition;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class GPSService extends Service {

    /**
     * These public fields are read by clients through GPSBinder.getService().
     */
    public tGPSPosition LastPosition = null;
    public tGPSPosition StopCandidatePosition = null;
    public Date LastSuccessfulSendDate = null;

    private tGPSPosition firstAccuratePosition = null;
    private tGPSPosition previousAccuratePosition = null;
    private tGPSPosition lastAccuratePosition = null;

    /**
     * Stays null until the first position is queued. Fixes add to it on the main thread while
     * SendPositionsQueueTask sends from it in the background, so it is a synchronized list.
     */
    private List<tGPSPosition> positionsQueue = null;
    private Date lastStoreDate = null;
    private Date lastSendDate = null;
    private LocationManager locationManager = null;
    private LocationListener locationListener = null;

    private final IBinder binder = new GPSBinder();
    private int NOTIFICATION = R.string.service_gps_tracking_active;

    /*
   -- Service class events
    */

    @Override
    public void onCreate() {
        super.onCreate();

        // Tracking begins when the service is created, whether it was bound or started.
        start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        stop();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * START_STICKY lets the system recreate the service after it is killed. onCreate then calls
     * start() again, which resets firstAccuratePosition.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    /*
    -- Internal utility class
     */

    public class GPSBinder extends Binder {
        public GPSService getService() {
            return GPSService.this;
        }
    }

    /*
   -- Private methods
    */

    private void start() {

        // Reset accurate fields
        firstAccuratePosition = null;

        // Get location manager
        locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

        // Prepare location listener
        locationListener = new GPSLocationListener();

        // Start updating position
        try {
            // Asks for a fix at most every 1000 ms, with no minimum distance. Without location
            // permission this throws SecurityException and skips the foreground notification as
            // well.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, Consts.cGPSPositionUpdateInterval, 0, locationListener);

            // Set this service as a foreground service, by showing in the notification area that tracking is active
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                String NOTIFICATION_CHANNEL_ID = "com.melnobex.riromobile";
                NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Vehicle Tracker", NotificationManager.IMPORTANCE_NONE);
                channel.setLightColor(Color.BLUE);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                manager.createNotificationChannel(channel);

                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                        .setOngoing(true)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(getString(R.string.service_gps_tracking_active))
                        .setPriority(NotificationCompat.PRIORITY_MIN)
                        .setCategory(Notification.CATEGORY_SERVICE);

                Notification notification = notificationBuilder.build();
                // Notification id 2 is used here and id 1 in the branch below.
                startForeground(2, notification);

            } else {

                // Prepare notification's PendingIntent
                Intent notificationIntent = new Intent();
                PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

                // Creates notification
                Notification notification = new NotificationCompat.Builder(this)
                        .setContentIntent(contentIntent)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setOngoing(true)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(getString(R.string.service_gps_tracking_active)).build();

                // Move the service to foreground state
                startForeground(1, notification);


            }

        } catch (SecurityException e) {
            // A missing permission is only logged. The service keeps running, with no updates and
            // not in the foreground.
            Globals.Logger.Add(this.getApplicationContext(), Globals.LogLogging, Consts.cTrafficLightIdRed,
                    MessageFormat.format(this.getApplicationContext().getResources().getString(R.string.app_error), e.getMessage()));
        }
    }

    private void stop() {

        // Stop updating position
        try {
            locationManager.removeUpdates(locationListener);

            stopForeground(true);
        } catch (SecurityException e) {
            Globals.Logger.Add(this.getApplicationContext(), Globals.LogLogging, Consts.cTrafficLightIdRed,
                    MessageFormat.format(this.getApplicationContext().getResources().getString(R.string.app_error), e.getMessage()));
        }

    }

    /**
     * Does nothing when the queue is null or empty, or when no accurate fix has been seen since
     * start().
     */
    public void SendPositionQueue(boolean async, Date lastSendDateForMsg) {
        if (positionsQueue != null)
            if (positionsQueue.size() > 0)
                if (firstAccuratePosition != null) {

                    // Send if last timestamp is distant from the first one by a predefined time
                    Date now = new Date();
                    // firstAccuratePosition is set only once per start(), so this 15-minute gate
                    // (15 * 60 * 1000 = 900000 ms) only holds back sends during the first 15
                    // minutes after the first accurate fix. After that, any non-empty queue is
                    // sent.
                    long diffInMillisec = now.getTime() - firstAccuratePosition.DateStamp.getTime();
                    if (diffInMillisec >= Consts.cGPSSendDelay) {

                        // The send time is recorded before the send runs, so a failed send still
                        // waits a full GPSSendInterval before the next try. When nothing is sent,
                        // the listener calls this method again on every fix.
                        lastSendDate = lastSendDateForMsg;

                        // Send asynchronously or synchronously
                        if (async)
                            new SendPositionsQueueTask().execute();
                        else {
                            // Send positions to server waiting that the operation is completed before continuing
                            try {
                                // get() blocks the calling thread until the background send
                                // finishes.
                                new SendPositionsQueueTask().execute().get();
                            }
                            // Exceptions while waiting for the sending are only logged
                            catch (Exception e) {
                                Globals.Logger.Add(this.getApplicationContext(), Globals.LogLogging, Consts.cTrafficLightIdRed,
                                        MessageFormat.format(this.getApplicationContext().getResources().getString(R.string.app_error), e.getMessage()));
                            }

                        }

                    }

                }
    }

    /*
    -- Internal classes
     */

    private class GPSLocationListener implements LocationListener {
        public void onLocationChanged(Location location) {
            if (location != null) {

                // Get GPS position
                tGPSPosition position = new tGPSPosition();
                // An ordinary position is a driving one with no duration. The break type is set
                // only on recorded stops.
                position.Type = Consts.cGPSPositionTypeDriving;
                position.Duration = 0;
                // The timestamp comes from the device clock at callback time, not from the fix
                // itself.
                position.DateStamp = new Date();
                position.Accuracy = location.getAccuracy();
                // GeoX holds longitude and GeoY holds latitude.
                position.GeoX = location.getLongitude();
                position.GeoY = location.getLatitude();
                position.Altitude = location.getAltitude();
                position.Speed = location.getSpeed();
                // LastPosition is updated on every fix, whatever its accuracy. Only fixes with
                // accuracy of 20 m or less feed stop detection and the queue.
                LastPosition = position;

                // Process position only if accuracy is below a predefined threshold
                if (LastPosition.Accuracy <= Consts.cGPSPositionAcceptableAccuracy) {

                    // Set first accurate position if not yet set
                    if (firstAccuratePosition == null)
                        firstAccuratePosition = LastPosition;

                    // Shift positions
                    previousAccuratePosition = lastAccuratePosition;
                    lastAccuratePosition = LastPosition;

                    // Set stop candidate if not yet set
                    if (StopCandidatePosition == null)
                        if (previousAccuratePosition != null) {

                            // Compute distance and speed between last and previous position
                            double distance = Tools.GetAirDistance(previousAccuratePosition.GeoX, previousAccuratePosition.GeoY,
                                    lastAccuratePosition.GeoX, lastAccuratePosition.GeoY);
                            distance = distance * 1000; // meters
                            // If two fixes share the same millisecond, duration is 0. The division
                            // then gives Infinity or NaN, the comparison is false, and no stop
                            // candidate is set.
                            float duration = lastAccuratePosition.DateStamp.getTime() - previousAccuratePosition.DateStamp.getTime(); // milliseconds
                            duration = duration / 1000; // seconds
                            // A low average speed between two accurate fixes marks the earlier one
                            // as a stop candidate. For example, 1.5 m covered in 1 s gives 1.5
                            // m/s, which is below 2.
                            if (distance / duration < Consts.cGPSStopMaximumSpeed)
                                StopCandidatePosition = previousAccuratePosition;

                        }

                    // Handle stop or movement
                    if (lastAccuratePosition.Speed <= Consts.cGPSStopMaximumSpeed) {

                        // Set stop candidate if not yet set
                        if (StopCandidatePosition == null)
                            StopCandidatePosition = lastAccuratePosition;
                        Globals.VehicleStatus = Consts.cVehicleStatusBreak;

                    } else { // Movement (greater than 2 meters / sec)

                        // If stop candidate is null, we just add the position if minimum elapsed time since last stored position is satisfied
                        if (StopCandidatePosition == null) {
                            // GPSStoreInterval is compared with a difference in milliseconds. The
                            // first movement fix is always stored, because lastStoreDate starts as
                            // null.
                            if (lastStoreDate == null || lastAccuratePosition.DateStamp.getTime() - lastStoreDate.getTime() >= Globals.Setup.GPSStoreInterval) {
                                addToPositionsQueue(lastAccuratePosition);
                                lastStoreDate = lastAccuratePosition.DateStamp;
                            }
                            Globals.VehicleStatus = Consts.cVehicleStatusDriving;

                        }
                        else {

                            // Verify if vehicle is moving farther from stop candidate
                            double dist = Tools.GetAirDistance(lastAccuratePosition.GeoX, lastAccuratePosition.GeoY,
                                    StopCandidatePosition.GeoX, StopCandidatePosition.GeoY);
                            dist *= 1000; // meters

                            // Fixes within 40 m of the stop candidate keep the candidate, even at
                            // speed above 2 m/s.
                            if (dist > 40) { // 40 meters from stop candidate

                                // Add really only if the stop was really long enough
                                int duration = (int)(lastAccuratePosition.DateStamp.getTime() - StopCandidatePosition.DateStamp.getTime());
                                // Both values are in milliseconds, so GPSStopMinimumDuration must
                                // be set in milliseconds.
                                if (duration >= Globals.Setup.GPSStopMinimumDuration) {
                                    StopCandidatePosition.Type = Consts.cGPSPositionTypeBreak;
                                    // duration / 1000 is already integer division. For example,
                                    // 95500 ms gives 95 s.
                                    StopCandidatePosition.Duration = (int)Math.floor(duration / 1000);
                                    addToPositionsQueue(StopCandidatePosition);
                                    addToPositionsQueue(lastAccuratePosition);
                                    lastStoreDate = lastAccuratePosition.DateStamp;
                                }

                                // Reset stop candidate once the vehicle has moved away from it
                                StopCandidatePosition = null;
                                Globals.VehicleStatus = Consts.cVehicleStatusDriving;

                            }

                        }

                    }

                }
                else
                    Globals.VehicleStatus = Consts.cNotDefined; // no accurate position

                // Send positions to server if minimum elapsed time since last sending is satisfied
                if (lastSendDate == null || LastPosition.DateStamp.getTime() - lastSendDate.getTime() >= Globals.Setup.GPSSendInterval)
                    SendPositionQueue(true, LastPosition.DateStamp);

                // Log to file
                if (Globals.GPSLogging) {
                    // The first field is "2" for an accurate fix (20 m or better) and "0"
                    // otherwise.
                    String logLine = LastPosition.Accuracy <= Consts.cGPSPositionAcceptableAccuracy ? "2" : "0";
                    // The quoted semicolon inside the pattern splits date and time into two
                    // fields. Latitude is written before longitude, and speed * 3.6 converts m/s
                    // to km/h, so 10 m/s is written as 36.
                    logLine += ";" + new SimpleDateFormat("yyyyMMdd';'HHmmss").format(position.DateStamp) + ";" +
                            Tools.NumFormatter(position.Accuracy, 0) + ";" +
                            position.GeoY + ";" + position.GeoX + ";" +
                            Tools.NumFormatter(position.Speed * 3.6, 0);
                    File logFile = new File(Environment.getExternalStorageDirectory(), Consts.cGPSLogFilename);
                    // The file is opened in append mode and reopened for every fix, and closed also
                    // when the write fails.
                    try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(logFile.getAbsolutePath(), true))) {
                        bufferedWriter.write(logLine + "\r\n");
                    } catch (IOException e) {
                        Globals.Logger.Add(getApplicationContext(), Globals.LogLogging, Consts.cTrafficLightIdRed,
                                MessageFormat.format(getApplicationContext().getResources().getString(R.string.app_error), e.getMessage()));
                        // This toast appears once for every fix whose write fails.
                        Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.app_error_check_log), Toast.LENGTH_LONG).show();
                    }
                }

            }
        }

        /**
         * Positions are silently discarded while Setup is null or GPS is disabled. The queue is
         * created on first use.
         */
        private void addToPositionsQueue(tGPSPosition position) {

            // Process only if GPS is enabled in setup
            if (Globals.Setup != null && Globals.Setup.GPSEnabled) {

                if (positionsQueue == null)
                    positionsQueue = Collections.synchronizedList(new ArrayList<tGPSPosition>());
                positionsQueue.add(position);

            }

        }

        public void onProviderDisabled(String provider) {}

        public void onProviderEnabled(String provider) {}

        public void onStatusChanged(String provider, int status, Bundle extras) {}
    }

    /**
     * The task is an inner class and keeps a reference to the service while it runs.
     */
    @SuppressLint("StaticFieldLeak")
    private class SendPositionsQueueTask extends AsyncTask<Integer, Void, Integer> {

        private static final String WEB_SERVICE_NAMESPACE = "http://webservice.tracker.example/";
        private static final String METHOD_NAME = "InsertMobileGPSPositions2";

        protected Integer doInBackground(Integer... params) {

            // Create call
            SoapObject call = new SoapObject(WEB_SERVICE_NAMESPACE, METHOD_NAME);

            // Set parameters
            call.addProperty("wsKey",  Globals.GetWebServiceWSKey());
            call.addProperty("depotUserDefinedId", Globals.GetWebServiceDepotUserDefinedId());
            call.addProperty("vehicleUserDefinedId", Globals.GetWebServiceVehicleUserDefinedId());

            // Each position queued by now becomes its own SoapObject, added under the same
            // "positions" name so the list goes out as repeated elements.
            List<tGPSPosition> positions = new ArrayList<>(positionsQueue);
            for (int i = 0; i < positions.size(); i++) {
                tGPSPosition position = positions.get(i);
                SoapObject parameter = new SoapObject("", "");
                // Always -1 here. The vehicle is identified by the call-level ids set above.
                parameter.addProperty("VehicleId",  Integer.toString(-1));
                parameter.addProperty("Type",  Integer.toString(position.Type));
                parameter.addProperty("Duration",  Integer.toString(position.Duration));
                // Date and time are sent as separate fields, formatted in the device's default
                // time zone.
                parameter.addProperty("DateStamp",  new SimpleDateFormat("yyyyMMdd").format(position.DateStamp));
                parameter.addProperty("TimeStamp",  new SimpleDateFormat("HHmmss").format(position.DateStamp));
                // Accuracy is rounded to the nearest whole meter.
                parameter.addProperty("Accuracy",  Integer.toString(Math.round(position.Accuracy)));
                parameter.addProperty("GeoX", Double.toString(position.GeoX));
                parameter.addProperty("GeoY", Double.toString(position.GeoY));
                parameter.addProperty("Altitude", Double.toString(position.Altitude));
                parameter.addProperty("Speed", Float.toString(position.Speed));
                call.addProperty("positions", parameter);
            }

            // Create envelope
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // Set output serialization call
            envelope.setOutputSoapObject(call);
            // Set implicit types
            envelope.implicitTypes = true;

            try {

                // The SOAP action passed below is the namespace plus method name, wrapped in
                // double quotes.
                HttpTransportSE httpTransport = new HttpTransportSE(Tools.GetWebServiceWSDL());

                // Call serializable object and get object type
                httpTransport.call("\"" + WEB_SERVICE_NAMESPACE + METHOD_NAME + "\"", envelope);

                // Check body message incoming
                if (envelope.bodyIn instanceof SoapFault) {

                    // Log error message
                    Globals.Logger.Add(getApplicationContext(), Globals.LogLogging, Consts.cTrafficLightIdRed,
                            MessageFormat.format(getApplicationContext().getResources().getString(R.string.app_error), "SendPositionsQueueTask -- " + ((SoapFault)envelope.bodyIn).toString()));

                } else {

                    // Get result of the method and passage to the detail object
                    SoapObject result = (SoapObject)envelope.bodyIn;
                    // A null body is logged as a saving error, and the queue is kept.
                    if (result != null) {

                        // Checks the result call as integer
                        SoapObject detailResult = (SoapObject)result.getProperty("return");
                        // Any code other than 0 is turned into a log message by CallResult2Text.
                        int CallResult = Integer.parseInt(detailResult.getPropertyAsString("CallResult"));
                        if (CallResult == Consts.cWebServiceError_NoError) {
                            // The sent positions leave the queue only when CallResult is 0.
                            // Otherwise they are kept and sent again, together with newer ones, on
                            // the next attempt.
                            Globals.Logger.Add(getApplicationContext(), Globals.LogLogging, Consts.cTrafficLightIdGreen,
                                    MessageFormat.format(getApplicationContext().getResources().getString(R.string.webservice_info_positions_saved), Tools.NumFormatter(positions.size(), 0)));

                            // Remove the sent positions; those queued during the send stay
                            positionsQueue.subList(0, positions.size()).clear();

                            // Set timestamp of last successful sending
                            LastSuccessfulSendDate = new Date();

                        } else {

                            // Log error message
                            Globals.Logger.Add(getApplicationContext(), Globals.LogLogging, Consts.cTrafficLightIdRed, Tools.CallResult2Text(getApplicationContext(), CallResult));
                        }

                    } else {
                        Globals.Logger.Add(getApplicationContext(), Globals.LogLogging, Consts.cTrafficLightIdRed, getApplicationContext().getResources().getString(R.string.webservice_error_saving_positions));
                    }

                }

            } catch (Exception e) {
                // Network, cast and parse errors all end up here and are only logged, so the queue
                // is left unchanged.
                Globals.Logger.Add(getApplicationContext(), Globals.LogLogging, Consts.cTrafficLightIdRed,
                        MessageFormat.format(getApplicationContext().getResources().getString(R.string.app_error), e.getMessage()));
            }

            // Always returns 0, so callers cannot tell a failed send from a successful one.
            // Failures show up only in the log and in the queue still holding its positions.
            return 0; // operation OK
        }
    }

}
