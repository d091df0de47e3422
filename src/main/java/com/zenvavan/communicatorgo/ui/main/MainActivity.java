/*
 * Hosts the app's main screen: a three-page pager (home, contacts, favorites) kept in step with a
 * tab bar, a left main drawer, and a right drawer that can only be swiped open on the home page.
 * onCreate counts launches and checks the profile. An incomplete or logged-out profile is sent to
 * WizardActivity and this activity finishes. Otherwise onCreate calls startPwService, builds the
 * pager, and may show a one-time drawer peek, a battery-optimization prompt and a callback tip.
 * onResume and onPause pair up to register the activity on the event bus and in the app's
 * foreground list, and onResume also copies a changed SIM number or country into the saved
 * profile.
 */
package com.zenvavan.communicatorgo.ui.main;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.zenvavan.communicatorgo.App;
import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.pw.model.Profile;
import com.zenvavan.communicatorgo.pw.model.PwEvents;
import com.zenvavan.communicatorgo.ui.ModuleActivity;
import com.zenvavan.communicatorgo.ui.contacts.ContactsFragment;
import com.zenvavan.communicatorgo.ui.phone.FavoritesFragment;
import com.zenvavan.communicatorgo.ui.wizard.WizardActivity;
import com.zenvavan.communicatorgo.utils.Logger;
import com.zenvavan.communicatorgo.utils.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends ModuleActivity
{
    public static final String TAG = MainActivity.class.getSimpleName();

    /**
     * FLAG_ACTIVITY_REORDER_TO_FRONT moves an existing instance in the task to the front instead
     * of creating another, so the intent then arrives through onNewIntent rather than onCreate.
     */
    public static Intent getLaunchIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        return intent;
    }

    /**
     * ViewPager holding the main tabs.
     */
    @Bind(R.id.activity_glocom_viewPager) ViewPager mViewPager;

    /**
     * Adapter for the main tabs ViewPager.
     */
    MainPagerAdapter mPagerAdapter;

    /**
     * Right drawer inside mDrawerLayout; onPageSelected locks or unlocks it by page, and
     * toggleRightDrawer and onBackPressed open and close it.
     */
    public ScrollView rightDrawerScrollView;

    private TabLayout tabLayout;

    /**
     * Set false in onResume and true in onPause, so it reads true only while the activity is
     * paused.
     */
    boolean isPaused = false;

    /**
     * Read from the landscape bool resource, so its value follows the resource qualifiers of the
     * current configuration.
     */
    private boolean mLandscape;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Logger.d(TAG, "onCreate");

        app = (App) getApplication();

        // Each onCreate reads the stored count, which is 0 when absent, and writes back one more,
        // so the first launch stores 1; the callback tip check further down needs at least 3.
        long runs = (app.prefs.getLong("NUMBER_OF_RUNS", 0));
        app.prefs.edit().putLong("NUMBER_OF_RUNS", ++runs).apply();

        setContentView(R.layout.activity_main);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.activity_module_toolbar);
        setSupportActionBar(mToolbar);

        mNotifContainer = (FrameLayout)findViewById(R.id.activity_glocom_notifArea);

        //Add butterknife bindings
        ButterKnife.bind(this);

        //Enable back arrow
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mLandscape = getResources().getBoolean(R.bool.landscape);

        mMainDrawer = (FrameLayout) findViewById(R.id.activity_modules_main_drawer);
        mDrawerList = (ListView) findViewById(R.id.activity_modules_drawer_menu);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.activity_modules_drawer_layout);
        rightDrawerScrollView = (ScrollView) findViewById(R.id.activity_glocom_right_drawer_srcrollView);
        tabLayout = (TabLayout) findViewById(R.id.activity_main_tabs);

        initDrawer();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // commit writes synchronously, so the cleared appQuit flag is on disk before the rest of
        // onCreate runs.
        prefs.edit().putBoolean("appQuit", false).commit();

        app = (App) getApplicationContext();

        boolean profileComplete = Profile.getInstance(this).isCompleted();
        Logger.i(TAG, "profileComplete=" + profileComplete);

        app.sendScreenView(TAG);

        // Only a completed profile that is not logged out reaches the main screen; every other
        // case takes the wizard branch below.
        if (profileComplete && !Profile.getInstance(this).isLoggedOut()) {
            // open drawer on first launch
            if (!prefs.getBoolean("drawerShown", false)) {
                // The main drawer opens 1000 ms after this post and closes 1000 ms after opening,
                // so it shows for about a second, roughly two seconds after onCreate.
                mDrawerLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mDrawerLayout.openDrawer(mMainDrawer);
                        mDrawerLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mDrawerLayout.closeDrawer(mMainDrawer);
                            }
                        }, 1000L);
                    }
                }, 1000L);

                // The flag is written right away rather than when the peek runs, so if the
                // activity is gone before the delayed open, the peek is not tried again on a later
                // launch.
                prefs.edit().putBoolean("drawerShown", true).commit();
            }

            if (profileComplete)
                startPwService();

            // The pager and tabs are built only on this branch.
            prepareViewPager();

            // The launch intent goes through the same handler that onNewIntent uses for later
            // intents.
            handleIntent(getIntent());
            app.logUser();

            checkDozeModeState();
            // The tip needs all three conditions: CALLBACK_TIP_SHOWN still false, an empty profile
            // phone number, and a run count of at least 3, e.g. the third launch; any one failing
            // skips it.
            if (!app.prefs.getBoolean("CALLBACK_TIP_SHOWN", false) && app.profile.getPhoneNumber().isEmpty() && app.prefs.getLong("NUMBER_OF_RUNS", 0) >= 3) showCallbackTipDialog();
        }
        else
        {
            // finish removes this activity, so it does not stay in the back stack behind the
            // wizard.
            Intent i = new Intent(this, WizardActivity.class);
            startActivity(i);

            // calling activity closing itself
            finish();
        }
    }

    private void _showSimChangedDialog()
    {
        String countryName = new Locale("", app.getSimCountryCode()).getDisplayCountry();

        new AlertDialog.Builder(this)
                .setTitle(R.string.sim_changed)
                .setMessage(getString(R.string.sim_changed_message, countryName, countryName))
                .setCancelable(false)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        Logger.d(TAG, "onNewIntent");
        handleIntent(intent);
    }

    /**
     * Only logs the action and each extra's key and value; no field or view is changed.
     */
    private void handleIntent(Intent intent)
    {
        Logger.d(TAG, "handleIntent");
        String action = intent.getAction();
        Bundle extras = intent.getExtras();
        Logger.i(TAG, "action=" + action);

        if (extras != null)
        {
            for (String key : extras.keySet())
                Logger.d(TAG, "key=" + key + " value=" + extras.get(key));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Logger.d(TAG, "onOptionsItemSelected");
        boolean ret;

        // The toolbar home button toggles the left main drawer; any other item is passed to
        // ModuleActivity's handling.
        switch (item.getItemId())
        {
            case android.R.id.home:
                Logger.d(TAG, "android.R.id.home clicked");
                Logger.i(TAG, "drawer opened: " + mDrawerLayout.isDrawerOpen(mMainDrawer));

                if (mDrawerLayout.isDrawerOpen(mMainDrawer))
                {
                    mDrawerLayout.closeDrawer(mMainDrawer);
                    Logger.d(TAG, "drawer closed");
                }
                else
                {
                    mDrawerLayout.openDrawer(mMainDrawer);
                    Logger.d(TAG, "drawer opened");
                }

                ret = true;
                break;

            default:
                ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Logger.d(TAG, "onResume");
        // Paired with onPause, which removes TAG again and undoes the event bus registration.
        app.foregroundActivities.add(TAG);
        isPaused = false;
        mEventBus.register(this, 1);
        prepareDrawer(MENU_GLOCOM);
        updateConnectionStatusNotification();
        finishIfLoggedOut();
        mEventBus.post(new PwEvents.SendUsageReport());

        // check sim number
        if (app.isSimNumberChanged()) {
            // The profile gets the raw SIM number plus a copy formatted with the SIM's country
            // code, and both are saved in one chain.
            Logger.i(TAG, "sim number has changed to " + app.getSimPhoneNumber());
            // update profile values
            app.profile.setPhoneNumber(app.getSimPhoneNumber()).
                    setFormattedPhoneNumber(PhoneNumberUtils.formatNumber(app.getSimPhoneNumber(), app.getSimCountryCode())).
                    save();
        }

        // check sim country
        if (app.isSimCountryChanged()) {
            // The code is upper-cased before saving, e.g. a SIM country code of "us" is stored as
            // "US".
            Logger.i(TAG, "sim country has changed to " + app.getSimCountryCode());
            // update profile
            app.profile.setCountryCode(app.getSimCountryCode().toUpperCase()).save();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        Logger.d(TAG, "onPostCreate");

        // onPostCreate runs after onCreate and any saved-state restore, so syncing here matches
        // the toggle to the drawer's current state.
        mDrawerToggle.syncState();
    }

    @Override
    public void onPause()
    {
        Logger.d(TAG, "onPause");
        isPaused = true;
        // Removed before super.onPause, mirroring the add in onResume; the event bus is
        // unregistered after super returns.
        app.foregroundActivities.remove(TAG);
        super.onPause();
        mEventBus.unregister(this);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Logger.d(TAG, "onStart");
        // The network type is sampled on every start and kept in the inherited currentNetworkType
        // field.
        currentNetworkType = app.getCurrentNetworkType();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        Logger.d(TAG, "onStop");
    }

    @Override
    protected void onDestroy()
    {
        Logger.d(TAG, "onDestroy");
        super.onDestroy();
    }

    void prepareViewPager()
    {
        // List order fixes the page indices: 0 is home, 1 is contacts and 2 is favorites. These
        // must match the order in which tabs are added below, because a tab's position is passed
        // straight to setCurrentItem.
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(new MainFragment());
        fragments.add(new ContactsFragment());
        fragments.add(new FavoritesFragment());

        mPagerAdapter = new MainPagerAdapter(this, getSupportFragmentManager(), fragments);

        mViewPager.setAdapter(mPagerAdapter);
        // Tabs are cleared first, so another call replaces the three tabs instead of appending a
        // second set.
        tabLayout.removeAllTabs();

        TabLayout.Tab homeTab = tabLayout.newTab();
        homeTab.setCustomView(LayoutInflater.from(this).inflate(R.layout.home_tab, tabLayout, false));
        // Passing true selects the home tab, matching the pager's first page.
        tabLayout.addTab(homeTab, true);

        TabLayout.Tab contactsTab = tabLayout.newTab();
        contactsTab.setCustomView(LayoutInflater.from(this).inflate(R.layout.contacts_tab, tabLayout, false));
        tabLayout.addTab(contactsTab);

        TabLayout.Tab favoritesTab = tabLayout.newTab();
        favoritesTab.setCustomView(LayoutInflater.from(this).inflate(R.layout.favorites_tab, tabLayout, false));
        tabLayout.addTab(favoritesTab);

        // Tab to pager: selecting or reselecting a tab moves the pager to the same index.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                mViewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                mViewPager.setCurrentItem(tab.getPosition());
            }
        });
        // Pager to tabs: the scroll offset moves the tab indicator without reselecting, e.g.
        // halfway from page 0 to page 1 calls setScrollPosition(0, 0.5, false).
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
                tabLayout.setScrollPosition(i, v, false);
            }

            // Page 0 unlocks the right drawer, while pages 1 and 2 lock it closed, which also
            // shuts it if it is open.
            @Override
            public void onPageSelected(int i) {
                // lock/unlock right drawer
                if (i != 0)
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, rightDrawerScrollView);
                else
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, rightDrawerScrollView);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
    }

    /**
     * Opening the right drawer also closes the main drawer, so this method never leaves both open
     * at once.
     */
    public void toggleRightDrawer() {
        if (mDrawerLayout.isDrawerOpen(rightDrawerScrollView)) {
            mDrawerLayout.closeDrawer(rightDrawerScrollView);
        } else {
            mDrawerLayout.openDrawer(rightDrawerScrollView);
            if (mDrawerLayout.isDrawerOpen(mMainDrawer))
                mDrawerLayout.closeDrawer(mMainDrawer);
        }

    }

    @Override
    public void onBackPressed() {
        // Back closes the end drawer first, then the start drawer, and only when both are closed
        // does the activity handle Back as usual.
        if (mDrawerLayout.isDrawerOpen(Gravity.END)) {
            mDrawerLayout.closeDrawer(Gravity.END);
        } else if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    private void checkDozeModeState() {
        Log.d(TAG, "checkDozeModeState");

        // Set once the user picks "ask no more" in showDozeModeDialog; after that, this check
        // never shows the dialog again.
        boolean askNoMoreAboutDoze = prefs.getBoolean("ASK_NO_MORE_DOZE", false);

        // isIgnoringBatteryOptimizations exists from API 23 (M), so older versions skip the check;
        // otherwise the dialog appears on each onCreate while the app is not exempt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !askNoMoreAboutDoze) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            String packageName = getPackageName();

            Logger.d(TAG, "isIgnoringBatteryOptimizations: " + pm.isIgnoringBatteryOptimizations(packageName));

            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                showDozeModeDialog();
            }
        }
    }

    /**
     * TargetApi marks this as API 23 code; its only caller here, checkDozeModeState, tests SDK_INT
     * first.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void showDozeModeDialog() {
        // Cancel only closes the dialog; "ask no more" stops the prompt for good.
        new android.app.AlertDialog.Builder(this)
                .setTitle(R.string.battery_optimizations)
                .setMessage(R.string.battery_optimizations_desc)
                .setCancelable(false)
                .setNeutralButton(R.string.cancel, null)
                .setNegativeButton(R.string.ask_no_more, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        prefs.edit().putBoolean("ASK_NO_MORE_DOZE", true).commit();
                    }
                })
                .setPositiveButton(R.string.open_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // If no activity handles the settings action, the exception is printed and
                        // the dialog just closes.
                        try {
                            Intent mIntent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                            startActivity(mIntent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                })
                .show();
    }


}
