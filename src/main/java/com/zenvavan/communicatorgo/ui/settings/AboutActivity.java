/*
 * Shows a read-only About screen with the profile's edition title and a fixed version text. It
 * offers toolbar up-navigation, and it registers itself in the app's foreground-activity set while
 * resumed.
 */
package com.zenvavan.communicatorgo.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.zenvavan.communicatorgo.App;
import com.zenvavan.communicatorgo.R;

public class AboutActivity extends AppCompatActivity {
    public static final String TAG = AboutActivity.class.getSimpleName();

    private App mApp;

    /**
     * Returns Intent that should be used to launch this activity
     */
    public static Intent getLaunchIntent(Context context) {
        Intent intent = new Intent(context, AboutActivity.class);
        // REORDER_TO_FRONT brings an existing instance of this screen forward instead of stacking
        // a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        mApp = (App)getApplication();

        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_module_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        TextView edition = (TextView) findViewById(R.id.activity_about_edition);
        edition.setText("Edition: " + mApp.profile.getEditionTitle());

        TextView version = (TextView) findViewById(R.id.activity_about_version);
        // The version is a fixed literal; MainSettingsFragment puts the same "1.2" into the
        // feedback subject, so the two must be changed together.
        version.setText("Version: 1.2");
    }

    @Override
    public void onResume(){
        super.onResume();
        // Added under TAG here and removed under the same key in onPause, so the set lists this
        // screen only while it is resumed.
        mApp.foregroundActivities.add(TAG);
    }

    @Override
    public void onPause(){
        super.onPause();
        mApp.foregroundActivities.remove(TAG);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the menu stays empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The toolbar up arrow closes the screen rather than navigating to a parent.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
