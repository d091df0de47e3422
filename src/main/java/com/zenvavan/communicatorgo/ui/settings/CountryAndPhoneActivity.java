/*
 * Hosts CountryAndPhoneFragment, which holds the actual country and phone settings, under a
 * toolbar with up-navigation. The activity itself only wires the toolbar, adds the fragment once,
 * tracks its foreground state in the app's set, and forwards activity results.
 */
package com.zenvavan.communicatorgo.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.zenvavan.communicatorgo.App;
import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.ui.wizard.ui.CountryAndPhoneFragment;
import com.zenvavan.communicatorgo.utils.Logger;

public class CountryAndPhoneActivity extends AppCompatActivity {

    private static final String TAG = CountryAndPhoneActivity.class.getSimpleName();

    private App mApp;

    SharedPreferences prefs;

    /**
     * Returns Intent that should be used to launch this activity
     */
    public static Intent getLaunchIntent(Context context) {
        Intent intent = new Intent(context, CountryAndPhoneActivity.class);
        // REORDER_TO_FRONT reuses an existing instance of this screen instead of creating another.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_and_phone);

        mApp = (App)getApplication();

        Toolbar toolbar = (Toolbar)findViewById(R.id.activity_module_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Added on the first creation only; after a configuration change the fragment manager
        // restores the one it holds.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.activity_country_anf_phone_content, new CountryAndPhoneFragment()).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true with no items inflated, so the options menu is empty.
        return true;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Paired with the removal in onPause under the same TAG key.
        mApp.foregroundActivities.add(TAG);
    }

    @Override
    public void onPause(){
        super.onPause();
        mApp.foregroundActivities.remove(TAG);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The toolbar up arrow simply closes the screen.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.d(TAG, "onActivityResult");
        // Calling super lets the support fragment machinery pass results on to the hosted
        // fragment.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
