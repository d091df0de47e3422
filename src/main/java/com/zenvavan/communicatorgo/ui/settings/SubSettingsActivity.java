/*
 * Opens a single settings page from a SettingsItem passed as an intent extra through show.
 * onCreate picks the fragment by item id: 6 opens SelfCareSettingsFragment, and every other id
 * opens SettingsFragment.newInstance(item), which then decides the content by id. The activity
 * adds TAG to the app's foreground set while resumed, and the Up button simply finishes it.
 */
package com.zenvavan.communicatorgo.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.zenvavan.communicatorgo.App;
import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.ui.settings.model.SettingsItem;

public class SubSettingsActivity extends AppCompatActivity {

    private static final String TAG = SubSettingsActivity.class.getSimpleName();

    /**
     * The same key is used to write the extra in show and to read it in onCreate, so the two must
     * stay in step.
     */
    private static final String EXTRA_SETTINGS_ITEM = "EXTRA_SETTINGS_ITEM";

    private App mApp;

    public static void show(Activity activity, SettingsItem settingsItem) {
        Intent i = new Intent(activity, SubSettingsActivity.class);
        i.putExtra(EXTRA_SETTINGS_ITEM, settingsItem);

        activity.startActivity(i);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView so that the layout and toolbar are inflated
        // with it.
        setTheme(R.style.AppTheme);
        setContentView(R.layout.activity_subsettings);

        mApp = (App) getApplication();

        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_module_toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        SettingsItem item = getIntent().getParcelableExtra(EXTRA_SETTINGS_ITEM);

        PreferenceFragment preferenceFragment;

        switch (item.getId()) {
            case 6:
                preferenceFragment = new SelfCareSettingsFragment();
                break;
            default:
                preferenceFragment = SettingsFragment.newInstance(item);
                break;
        }

        // These are framework android.preference fragments, so the platform FragmentManager is
        // used here rather than the support one.
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.activity_subsettings_content, preferenceFragment)
                .commit();
    }

    @Override
    public void onResume() {
        super.onResume();

        mApp.foregroundActivities.add(TAG);
    }

    @Override
    public void onPause() {
        super.onPause();

        // This removes the entry added in onResume, keeping the foreground set balanced across
        // pause and resume.
        mApp.foregroundActivities.remove(TAG);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up finishes this activity and returns to whatever screen launched it, instead of
                // navigating to a declared parent.
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
