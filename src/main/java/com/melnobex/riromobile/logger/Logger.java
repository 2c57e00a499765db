/*
 * Keeps an in-memory list of log entries, newest first and capped at MAX_SIZE, and can also append
 * each entry as a semicolon-separated line to a file under external storage. A failed file write
 * is recorded through the global Logger in memory only, and a toast is shown.
 */
package com.melnobex.riromobile.logger;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import com.melnobex.riromobile.R;
import com.melnobex.riromobile.globals.Consts;
import com.melnobex.riromobile.globals.Globals;
import com.melnobex.riromobile.types.tLog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Logger
{
    /**
     * Index 0 always holds the most recent entry, because Add inserts at the front.
     */
    public List<tLog> Logs = null;

    public Logger()
    {
        this.Logs = new ArrayList<tLog>();
    }

    private static final int MAX_SIZE = 50000;

    public void Add(final Context act, final boolean writeToFile, final int trafficLightId, final String info)
    {
        tLog oLog = new tLog();
        oLog.TrafficLightId = trafficLightId;
        oLog.DateStamp = new Date();
        oLog.Info = info;

        this.Logs.add(0, oLog);

        // Each call adds exactly one entry, so removing the last (oldest) one keeps the size at
        // most MAX_SIZE.
        if(this.Logs.size() > MAX_SIZE) this.Logs.remove(this.Logs.size()-1);

        if(writeToFile)
        {
            // Line layout is id;date;time;info, for example 2;yyyyMMdd;HHmmss;text written in
            // digits; the quoted ';' in the pattern is printed as a literal separator.
            String sLogFileLine = oLog.TrafficLightId + ";" +
                                  new SimpleDateFormat("yyyyMMdd';'HHmmss").format(oLog.DateStamp) + ";" +
                                  oLog.Info;

            File appDir = new File(Environment.getExternalStorageDirectory(), Consts.cLogLogFilename);
            // The second FileWriter argument opens the file in append mode; each call reopens and
            // closes the file, also when the write fails.
            try(BufferedWriter out = new BufferedWriter(new FileWriter(appDir.getAbsolutePath(), true)))
            {
                out.write(sLogFileLine + "\r\n");
            }
            catch(IOException ex)
            {
                // Passing false for writeToFile keeps the error report in memory, so a failing
                // file does not trigger another write attempt.
                Globals.Logger.Add(act, false, Consts.cTrafficLightIdRed, MessageFormat.format(act.getResources().getString(R.string.app_error), ex.getMessage()));
                Toast.makeText(act, act.getResources().getString(R.string.app_error_check_log), Toast.LENGTH_LONG).show();
            }
        }
    }
}
