/*
 * Hosts MainSettingsFragment inside the drawer layout that the ModuleActivity base class manages.
 * onCreate fills the inherited fields (notification container, prefs, app, drawer views) and then
 * calls initDrawer. onResume and onPause pair up the event bus registration and the app's
 * foregroundActivities entry, so each resume adds TAG once and each pause removes it.
 */
package com.zenvavan.communicatorgo.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.zenvavan.communicatorgo.App;
import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.ui.ModuleActivity;
import com.zenvavan.communicatorgo.utils.Logger;

public class SettingsActivity extends ModuleActivity {

    public static final String TAG = SettingsActivity.class.getSimpleName();

    public static Intent getLaunchIntent(Context context) {
        Intent intent = new Intent(context, SettingsActivity.class);

        // If an instance already exists in the task, it is brought to the front instead of a
        // second copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_module_toolbar);
        setSupportActionBar(toolbar);

        mNotifContainer = (FrameLayout) findViewById(R.id.activity_settings_notifContainer);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        app = (App) getApplicationContext();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The drawer container, menu list and layout must be assigned before initDrawer runs on
        // the next lines.
        mMainDrawer = (FrameLayout) findViewById(R.id.activity_modules_main_drawer);
        mDrawerList = (ListView) findViewById(R.id.activity_modules_drawer_menu);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.activity_settings_drawer_layout);

        initDrawer();

        // Using replace means that when the activity is recreated, the content container ends up
        // with a single settings fragment rather than added copies.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.activity_settings_content, new MainSettingsFragment())
                .commit();

        app.sendScreenView(TAG);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        Logger.d(TAG, "onPostCreate");

        // Syncing after onPostCreate makes the toggle's indicator match the drawer state restored
        // by the framework.
        mDrawerToggle.syncState();
    }

    @Override
    public void onResume() {
        super.onResume();

        Logger.d(TAG, "onResume");

        prepareDrawer(MENU_SETTINGS);

        mEventBus.register(this);

        // The entry added here is removed in onPause, which keeps foregroundActivities balanced
        // across resume and pause cycles.
        app.foregroundActivities.add(TAG);

        updateConnectionStatusNotification();

        finishIfLoggedOut();
    }

    @Override
    public void onPause() {
        Logger.d(TAG, "onPause");

        mEventBus.unregister(this);

        app.foregroundActivities.remove(TAG);

        super.onPause();
    }

    @Override
    public void onDestroy() {
        Logger.d(TAG, "onDestroy");

        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();

        Logger.i(TAG, "onStop called");
    }
}
