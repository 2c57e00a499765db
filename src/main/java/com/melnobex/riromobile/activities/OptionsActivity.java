/*
 * Loads the current credentials and navigation type from Globals into the form fields and radio
 * buttons when the screen opens. The credentials button writes the four text values through
 * Globals.UpdateCredentials and keeps the credentials index within the number of keys. The
 * navigation button maps the checked radio button to a navigation constant, stores it in Globals
 * and replaces the stored row in SQLite. Each button finishes the activity.
 */
package com.melnobex.riromobile.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.melnobex.riromobile.R;
import com.melnobex.riromobile.globals.Consts;
import com.melnobex.riromobile.globals.Globals;
import com.melnobex.riromobile.sqlite.RiRoSQLiteOpenHelper;
import com.melnobex.riromobile.types.tNavigation;

/**
 * Edits the web service credentials and the navigation type. The result code tells the caller
 * which one was saved.
 */
public class OptionsActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_options);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setIcon(R.drawable.ic_launcher);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);

        ((EditText)findViewById(R.id.etWSKey)).setText(Globals.WebServiceWSKey);
        ((EditText)findViewById(R.id.etDepotUserDefinedId)).setText(Globals.WebServiceDepotUserDefinedId);
        ((EditText)findViewById(R.id.etDriverUserDefinedId)).setText(Globals.WebServiceDriverUserDefinedId);
        ((EditText)findViewById(R.id.etVehicleUserDefinedId)).setText(Globals.WebServiceVehicleUserDefinedId);

        ((RadioButton)findViewById(R.id.rbAponia)).setChecked(false);
        ((RadioButton)findViewById(R.id.rbCityGuide)).setChecked(false);
        ((RadioButton)findViewById(R.id.rbGeo)).setChecked(false);
        ((RadioButton)findViewById(R.id.rbGoogleNavigation)).setChecked(false);
        ((RadioButton)findViewById(R.id.rbOsmAnd)).setChecked(false);
        ((RadioButton)findViewById(R.id.rbSygic)).setChecked(false);
        ((RadioButton)findViewById(R.id.rbWaze)).setChecked(false);
        ((RadioButton)findViewById(R.id.rbYandex)).setChecked(false);

        // Every radio button was cleared above, so only those whose constant equals the saved type
        // get checked; an unknown type leaves all unchecked.
        if (Globals.NavigationType == Consts.cNavigationAponia)
            ((RadioButton)findViewById(R.id.rbAponia)).setChecked(true);

        if (Globals.NavigationType == Consts.cNavigationCityGuide)
            ((RadioButton)findViewById(R.id.rbCityGuide)).setChecked(true);

        if (Globals.NavigationType == Consts.cNavigationGeo)
            ((RadioButton)findViewById(R.id.rbGeo)).setChecked(true);

        if (Globals.NavigationType == Consts.cNavigationGoogleNavigation)
            ((RadioButton)findViewById(R.id.rbGoogleNavigation)).setChecked(true);

        if (Globals.NavigationType == Consts.cNavigationOsmAnd)
            ((RadioButton)findViewById(R.id.rbOsmAnd)).setChecked(true);

        if (Globals.NavigationType == Consts.cNavigationSygic)
            ((RadioButton)findViewById(R.id.rbSygic)).setChecked(true);

        if (Globals.NavigationType == Consts.cNavigationWaze)
            ((RadioButton)findViewById(R.id.rbWaze)).setChecked(true);

        if (Globals.NavigationType == Consts.cNavigationYandex)
            ((RadioButton)findViewById(R.id.rbYandex)).setChecked(true);
    }

    public void onSaveCredentialsClick(View v) {
        Globals.UpdateCredentials(
                getApplicationContext(),
                ((EditText)findViewById(R.id.etWSKey)).getText().toString(),
                ((EditText)findViewById(R.id.etDepotUserDefinedId)).getText().toString(),
                ((EditText)findViewById(R.id.etDriverUserDefinedId)).getText().toString(),
                ((EditText)findViewById(R.id.etVehicleUserDefinedId)).getText().toString()
        );

        // The key field may hold several keys separated by ";", and the index must point at one of
        // them. Example: "a;b" gives two keys, so index 2 resets to 0. Trailing empty parts are
        // dropped by split, so "a;b;" also counts as two.
        if (Globals.WebServiceCredentialsIndex >= Globals.WebServiceWSKey.split(";").length)
            Globals.WebServiceCredentialsIndex = 0;

        setResult(Consts.cResultCodeOptionsCredentialsSaved);

        finish();
    }

    public void onSaveNavigationClick(View v) {
        int navigationType = Consts.cNotDefined;

        // The checks run in order and a later checked button overrides an earlier one; with none
        // checked, cNotDefined is saved.
        if (((RadioButton)findViewById(R.id.rbAponia)).isChecked()) navigationType = Consts.cNavigationAponia;
        if (((RadioButton)findViewById(R.id.rbCityGuide)).isChecked()) navigationType = Consts.cNavigationCityGuide;
        if (((RadioButton)findViewById(R.id.rbGeo)).isChecked()) navigationType = Consts.cNavigationGeo;
        if (((RadioButton)findViewById(R.id.rbGoogleNavigation)).isChecked()) navigationType = Consts.cNavigationGoogleNavigation;
        if (((RadioButton)findViewById(R.id.rbOsmAnd)).isChecked()) navigationType = Consts.cNavigationOsmAnd;
        if (((RadioButton)findViewById(R.id.rbSygic)).isChecked()) navigationType = Consts.cNavigationSygic;
        if (((RadioButton)findViewById(R.id.rbWaze)).isChecked()) navigationType = Consts.cNavigationWaze;
        if (((RadioButton)findViewById(R.id.rbYandex)).isChecked()) navigationType = Consts.cNavigationYandex;

        Globals.NavigationType = navigationType;

        tNavigation navigation = new tNavigation();
        navigation.type = Globals.NavigationType;

        RiRoSQLiteOpenHelper rsoh = new RiRoSQLiteOpenHelper(this);
        // All stored navigation rows are deleted before the insert, so the new setting replaces
        // whatever was saved before.
        rsoh.DeleteAllNavigation();
        rsoh.InsertNavigation(navigation);

        Globals.Logger.Add(getApplicationContext(), Globals.LogLogging, Consts.cTrafficLightIdGreen, getApplicationContext().getResources().getString(R.string.activity_main_navigation_type_saved));

        // A separate result code from the credentials path lets the caller tell which setting
        // changed.
        setResult(Consts.cResultCodeOptionsNavigationSaved);
        finish();
    }

}
