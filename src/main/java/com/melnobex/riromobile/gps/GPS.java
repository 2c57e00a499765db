/*
 * Keeps one app-wide binding to GPSService in static fields. BindGPSService starts the bind, and
 * the connection callback later sets GPS.GPSService, which is null until the service connects and
 * again after it disconnects. UnbindGPSService sends queued positions, unbinds with the same
 * connection object and clears both fields; while GPSService is null it does nothing.
 */
package com.melnobex.riromobile.gps;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.melnobex.riromobile.R;
import com.melnobex.riromobile.globals.Consts;
import com.melnobex.riromobile.globals.Globals;
import com.melnobex.riromobile.gpsservice.GPSService;

import java.util.Date;

public class GPS
{
  public static GPSService GPSService;
  private static ServiceConnection gpsConnection;

  public static void BindGPSService(final Context context)
  {
    gpsConnection = new ServiceConnection()
    {
      @Override
      public void onServiceConnected(ComponentName className,
                                     IBinder service)
      {
        GPS.GPSService = ((GPSService.GPSBinder) service).getService();
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
        GPS.GPSService = null;
      }
    };

    Intent intent = new Intent(context, GPSService.class);
    // Binding is asynchronous, so GPSService is still null right after this call.
    context.bindService(intent, gpsConnection, Context.BIND_AUTO_CREATE);
    Globals.Logger.Add(context, Globals.LogLogging, Consts.cTrafficLightIdGreen, context.getResources().getString(R.string.service_gps_tracking_started));
  }

  public static void UnbindGPSService(final Context context)
  {
    if (GPSService != null)
    {
      // Positions are sent before unbinding, while the service reference still works.
      GPSService.SendPositionQueue(false, new Date());
      context.unbindService(gpsConnection);
      gpsConnection = null;
      GPSService = null;
      Globals.Logger.Add(context, Globals.LogLogging, Consts.cTrafficLightIdGreen, context.getResources().getString(R.string.service_gps_tracking_stopped));
    }
  }
}
