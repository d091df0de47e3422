/*
 * Shows the voicemail screen in one of two layouts, chosen by a resource flag. In portrait, a
 * ViewPager with two tabs holds a new-voicemail list and an archived list. In landscape, an
 * action-bar drop-down switches the list container between the two folders, and clicking an item
 * fills a details pane with a player. The drawer, event bus, preferences and app object come from
 * ModuleActivity. The bus is registered in onResume and unregistered in onPause, and while
 * registered, archive or delete events trigger a new voicemail list request.
 */
package com.zenvavan.communicatorgo.ui.voicemail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.zenvavan.communicatorgo.App;
import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.pw.model.PwEvents;
import com.zenvavan.communicatorgo.ui.ModuleActivity;
import com.zenvavan.communicatorgo.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class VoicemailActivity extends ModuleActivity
		implements VoicemailFragment.VoicemailActionsListener, ActionBar.OnNavigationListener {
	public static final String TAG = VoicemailActivity.class.getSimpleName();
	VoiceMailPagerAdapter mPagerAdapter;
	public ViewPager mViewPager;
	boolean mLandscape;

	private TabLayout tabLayout;
	private static final String LAUNCH_FROM_NOTIFICATION = "LAUNCH_FROM_NOTIFICATION";
	private boolean mLaunchFromNotification;
	/**
	 * Starts at -1, which no drop-down position can equal, so the first selection always loads a
	 * list fragment.
	 */
	private int mLastFolder = -1;
	/**
	 * FLAG_ACTIVITY_NEW_TASK is needed when starting an activity from a non-activity context such
	 * as a notification. The extra is read back in onCreate.
	 */
	public static Intent getNotifLaunchIntent(Context context) {
		Intent intent = new Intent(context, VoicemailActivity.class);
		intent.putExtra(LAUNCH_FROM_NOTIFICATION, true);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	/**
	 * REORDER_TO_FRONT brings an existing instance of this activity to the front instead of
	 * stacking a new one.
	 */
	public static Intent getLaunchIntent(Context context) {
		Intent intent = new Intent(context, VoicemailActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// The value comes from resource qualifiers, so the layout branch below follows the
		// device's current configuration.
		mLandscape = getResources().getBoolean(R.bool.landscape);
		setContentView(R.layout.activity_voicemail);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.activity_module_toolbar);
        setSupportActionBar(toolbar);
        
        // Set here during onCreate, before onResume calls updateConnectionStatusNotification.
        mNotifContainer = (FrameLayout) findViewById(R.id.activity_voicemail_notifContainer);
       
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        app = (App) getApplicationContext();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// The notification flag only affects the portrait pager, where it is passed to both list
		// fragments.
		mLaunchFromNotification = getIntent().getBooleanExtra(LAUNCH_FROM_NOTIFICATION, false);
        
        // init drawer
        mMainDrawer = (FrameLayout) findViewById(R.id.activity_modules_main_drawer);
		mDrawerList = (ListView) findViewById(R.id.activity_modules_drawer_menu);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.activity_voicemail_drawer_layout);

		if (!mLandscape) {
			mViewPager = (ViewPager) findViewById(R.id.activity_voicemail_view_pager);
			tabLayout = (TabLayout) findViewById(R.id.activity_voicemail_tabs);
	        prepareViewPager(mLaunchFromNotification);
			// Removes any player fragment left under the details id, for example one restored from
			// saved state, so it is not kept in pager mode.
			removeVoicemailPlayFragment();
		} else {
			initListModeNavigation();
		}

        initDrawer();		
		
		app.sendScreenView(TAG);
	}

	private void removeVoicemailPlayFragment() {
        Fragment details = getSupportFragmentManager().findFragmentById(R.id.activity_voicemail_details);
        if (details != null)
        	getSupportFragmentManager()
        		.beginTransaction()
        		.remove(details)
        		.commit();
    }

	/**
	 * Only adds the initial NEW list if none exists, because after recreation the fragment manager
	 * has already restored it and adding again would duplicate it.
	 */
	private void initListModeNavigation() {
		Fragment master = getSupportFragmentManager().findFragmentById(R.id.activity_voicemail_list);
		if (master == null)
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.activity_voicemail_list, VoicemailFragment.newInstance(VoicemailFragment.NEW, this))
					.commit();
		getSupportActionBar().setTitle(null);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		// Drop-down positions are passed directly as the folder in onNavigationItemSelected, so
		// these items must stay in the order VoicemailFragment expects for its folder values.
		List<String> items = new ArrayList<>();
		items.add("New Voicemail");
		items.add("Archived Voicemail");
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, R.layout.view_spinner_item, items);
		spinnerAdapter.setDropDownViewResource(R.layout.view_spinner_dropdown_item);
		getSupportActionBar().setListNavigationCallbacks(spinnerAdapter, this);
	}

	@Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Logger.d(TAG, "onPostCreate");        
        // Synchronize the state of the drawer indicator/affordance with the linked DrawerLayout.
        mDrawerToggle.syncState();
    }
	
	@Override
	public void onResume() {
		super.onResume();
		Logger.d(TAG, "onResume");
		prepareDrawer(MENU_VOICEMAIL);

		// set eventbus callbacks
		mEventBus.register(this);

		// set foreground state variable
		app.foregroundActivities.add(TAG);

		updateConnectionStatusNotification();
        finishIfLoggedOut();
	}
	
	@Override
	public void onPause() {
		Logger.d(TAG, "onPause");

		// unregister ui from events
		mEventBus.unregister(this);

		// set foreground state variable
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

	/**
	 * Builds the pager with NEW at index 0 and OLD at index 1, then adds tabs in the same order
	 * with the first one selected. The tab listener maps a tab position straight to a pager item,
	 * so both orders must match. For example, tapping the archive tab (position 1) shows the OLD
	 * fragment.
	 */
	void prepareViewPager(boolean openVoicemailNew) {
		List<VoicemailFragment> fragments = new ArrayList<>();
		fragments.add(VoicemailFragment.newInstance(VoicemailFragment.NEW, openVoicemailNew));
		fragments.add(VoicemailFragment.newInstance(VoicemailFragment.OLD, openVoicemailNew));
		mPagerAdapter = new VoiceMailPagerAdapter(this, getSupportFragmentManager(), fragments);
		mViewPager.setAdapter(mPagerAdapter);

		tabLayout.removeAllTabs();
		TabLayout.Tab tab = tabLayout.newTab();
		tab.setCustomView(LayoutInflater.from(this).inflate(R.layout.view_tab_voicemail_new, tabLayout, false));
		tabLayout.addTab(tab, true);
		tab = tabLayout.newTab();
		tab.setCustomView(LayoutInflater.from(this).inflate(R.layout.view_tab_voicemail_archive, tabLayout, false));
		tabLayout.addTab(tab);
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

		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Moves the tab indicator with the swipe offset, which also keeps the selected tab
				// in step, so onPageSelected has nothing to do.
				tabLayout.setScrollPosition(position, positionOffset, false);
			}

			@Override
			public void onPageSelected(int position) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	/**
	 * Archiving or deleting changes the folder contents, so each handler posts a fresh list
	 * request instead of editing the list locally.
	 */
	public void onEventMainThread(PwEvents.VoicemailArchive e) {
		Logger.d(TAG, "onEventMainThread " + e.getClass().getSimpleName());
		mEventBus.post(new PwEvents.GetVoicemailList());
	}
	public void onEventMainThread(PwEvents.VoicemailDelete e) {
		Logger.d(TAG, "onEventMainThread " + e.getClass().getSimpleName());
		mEventBus.post(new PwEvents.GetVoicemailList());
	}

	/**
	 * Replaces rather than adds, so only one player is in the details container at a time. It
	 * relies on a details container, which the landscape list-mode setup uses.
	 */
	@Override
	public void onVoicemailClicked(long id, String folder) {
		Logger.d(TAG, "onVoicemailClicked id=" + id + " folder=" + folder);
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.activity_voicemail_details, VoicemailPlayFragment.newInstance(id, folder))
				.commit();
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// Selecting the folder that is already shown does nothing, so the list is not rebuilt. A
		// different position replaces the list fragment and records the new position.
		if (mLastFolder != itemPosition) {
			mLastFolder = itemPosition;
			getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.activity_voicemail_list, VoicemailFragment.newInstance(itemPosition, this))
					.commit();
		}
		return true;
	}
}
