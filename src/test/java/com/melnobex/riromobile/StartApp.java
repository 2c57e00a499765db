package com.melnobex.riromobile;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.melnobex.riromobile.activities.MainActivity;
import com.melnobex.riromobile.globals.Globals;
import com.melnobex.riromobile.types.tLog;

import org.junit.Test;

/**
 * Starts the app from its launcher under Robolectric, the Android host here, against the web
 * service stand-in, and prints what the first screen shows and the log. Credentials saved on the
 * device by an earlier run are given as -Dcredentials=key,depot,driver,vehicle. See README.
 */
public class StartApp extends AppTest {
    @Test
    public void run() {
        String[] credentials = System.getProperty("credentials", "").split(",");
        if (credentials.length == 4)
            saved(credentials[0], credentials[1], credentials[2], credentials[3], 0);
        MainActivity main = start();
        System.out.println("Title: " + main.getTitle());
        ViewGroup buttons = (ViewGroup)((ViewGroup)main.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            View button = buttons.getChildAt(i);
            System.out.println("Button " + ((Button)button).getText() + (button.isEnabled() ? ": enabled" : ": disabled"));
        }
        for (tLog log : Globals.Logger.Logs)
            System.out.println("Log " + log.GetTitle(main) + ": " + log.Info);
    }
}
