/*
 * Hosts the phone module screen: a three-page ViewPager (dialer, favorites, recents) kept in step
 * with a TabLayout, inside the drawer inherited from ModuleActivity. onCreate binds the views,
 * builds the drawer and the pager, then applies the launching intent. onNewIntent applies a later
 * intent the same way, so showRecents can jump to the recents page on an instance that already
 * exists. While resumed, the activity is registered on the default EventBus and its TAG is listed
 * in app.foregroundActivities; onPause undoes both.
 */
package com.zenvavan.communicatorgo.ui.phone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SearchView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.zenvavan.communicatorgo.App;
import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.ui.ModuleActivity;
import com.zenvavan.communicatorgo.utils.Logger;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class PhoneActivity extends ModuleActivity
        implements SearchView.OnQueryTextListener {
    /**
     * Used as the log tag, as the screen-view name, and as the entry added to and removed from
     * app.foregroundActivities.
     */
    public static final String TAG = PhoneActivity.class.getSimpleName();

    /**
     * Boolean extra read by handleIntent; only showRecents sets it.
     */
    private static final String EXTRA_SHOW_RECENTS = "EXTRA_SHOW_RECENTS";

    /** The {@link ViewPager} that will display the three phone sections (dialer, favorites,
     * recents), one at a time. */
    @Bind(R.id.activity_phone_view_pager)
    public ViewPager mViewPager;

    /**
     * Bound by ButterKnife, so it stays null until ButterKnife.bind runs in onCreate.
     */
    @Bind(R.id.activity_phone_tabs)
    TabLayout tabLayout;

    /**
     * Rebuilt on each onCreate by prepareViewPager; its fragment order fixes the page indices: 0
     * dialer, 1 favorites, 2 recents.
     */
    PhonePagerAdapter mPagerAdapter;

    boolean isPaused = false;

    /**
     * Reorder-to-front brings an existing instance forward instead of stacking another one. The
     * intent carries no extra, so handleIntent leaves the current page unchanged.
     */
    public static Intent getLaunchIntent(Context context) {
        Intent intent = new Intent(context, PhoneActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return intent;
    }

    /**
     * NEW_TASK allows starting from a context that is not an activity. The extra makes
     * handleIntent select page 2, the recents fragment.
     */
    public static Intent showRecents(Context context) {
        Intent intent = new Intent(context, PhoneActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_SHOW_RECENTS, true);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before every findViewById and ButterKnife.bind below, because they search the
        // inflated layout.
        setContentView(R.layout.activity_phone);
        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_module_toolbar);
        setSupportActionBar(toolbar);

        mNotifContainer = (FrameLayout) findViewById(R.id.activity_phone_notifArea);

        // Fills mViewPager and tabLayout; prepareViewPager depends on both being non-null.
        ButterKnife.bind(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The drawer views, prefs and app are all assigned before the inherited initDrawer runs;
        // app is also read later by sendScreenView and onResume.
        mMainDrawer = (FrameLayout) findViewById(R.id.activity_modules_main_drawer);
        mDrawerList = (ListView) findViewById(R.id.activity_modules_drawer_menu);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.activity_modules_drawer_layout);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        app = (App) getApplicationContext();
        initDrawer();

        prepareViewPager();

        // Runs after the adapter is set, so selecting page 2 has a page to select.
        handleIntent(this.getIntent());

        app.sendScreenView(TAG);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.d(TAG, "onNewIntent");
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // An absent extra defaults to false and leaves the pager where it is.
        boolean showRecents = intent.getBooleanExtra(EXTRA_SHOW_RECENTS, false);
        if(showRecents) {
            mViewPager.setCurrentItem(2);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d(TAG, "onResume");
        app.foregroundActivities.add(TAG);
        // Registered with priority 1 and unregistered in onPause, so events reach this activity
        // only between resume and pause.
        EventBus.getDefault().register(this, 1);
        isPaused = false;

        prepareDrawer(MENU_PHONE);

        updateConnectionStatusNotification();

        finishIfLoggedOut();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button toggles the main drawer: closes it if open, otherwise opens it.
                // Every other item falls through to ModuleActivity.
                if (mDrawerLayout.isDrawerOpen(mMainDrawer)) {
                    mDrawerLayout.closeDrawer(mMainDrawer);
                } else {
                    mDrawerLayout.openDrawer(mMainDrawer);
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Logger.d(TAG, "onPostCreate");
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onPause() {
        Logger.d(TAG, "onPause");

        // Mirrors the add in onResume, so foregroundActivities holds TAG only while the activity
        // is resumed.
        app.foregroundActivities.remove(TAG);
        super.onPause();
        EventBus.getDefault().unregister(this);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returns true without adding any items.
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.d(TAG, "onStart");

        // The network type is read again on every start.
        currentNetworkType = app.getCurrentNetworkType();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.d(TAG, "onStop");
    }

    @Override
    protected void onDestroy() {
        Logger.d(TAG, "onDestroy");
        super.onDestroy();
    }

    void prepareViewPager() {
        List<PhoneActivityFragment> phoneActivityFragments = new ArrayList<>();
        phoneActivityFragments.add(new DialerFragment());
        phoneActivityFragments.add(new FavoritesFragment());
        phoneActivityFragments.add(new RecentsFragment());
        mPagerAdapter = new PhonePagerAdapter(getSupportFragmentManager(), phoneActivityFragments);

        mViewPager.setAdapter(mPagerAdapter);

        // Clears existing tabs so the three added below are the only ones, and their positions 0
        // to 2 match the pager indices.
        tabLayout.removeAllTabs();
        TabLayout.Tab dialerTab = tabLayout.newTab();
        dialerTab.setCustomView(LayoutInflater.from(this).inflate(R.layout.view_tab_dialpad, tabLayout, false));
        // The dialer tab is added as selected, matching the pager's initial page 0. The listener
        // is attached afterwards, so this selection does not move the pager.
        tabLayout.addTab(dialerTab, true);

        TabLayout.Tab favoritesTab = tabLayout.newTab();
        favoritesTab.setCustomView(LayoutInflater.from(this).inflate(R.layout.view_tab_favorites, tabLayout, false));
        tabLayout.addTab(favoritesTab);

        TabLayout.Tab recentsTab = tabLayout.newTab();
        recentsTab.setCustomView(LayoutInflater.from(this).inflate(R.layout.view_tab_recents, tabLayout, false));
        tabLayout.addTab(recentsTab);

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // A tab's position maps directly to a pager item.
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

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Swiping moves the tab indicator with the scroll offset; halfway from page 0 to
                // page 1 gives position 0 and offset 0.5. False leaves the selected tab text
                // unchanged.
                tabLayout.setScrollPosition(position, positionOffset, false);
            }

            @Override
            public void onPageSelected(int position) {
                // Swipes and handleIntent move the pager without a tab tap, so the tab follows.
                tabLayout.getTabAt(position).select();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public boolean onQueryTextSubmit(String searchText) {
        // Returning false lets the SearchView run its default handling; no search is done here.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String searchText) {
        return false;
    }

}
