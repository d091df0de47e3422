/*
 * Runs the in-call screen for a single SIP call. One of three intent factories starts it, either
 * to show an existing call session or to place a new call. A new call goes out over SIP or falls
 * back to a callback request. Button taps, dialpad keys and proximity readings become event-bus
 * posts, many of them delayed by 500 ms. Call-state events coming back on the bus update the
 * shared callSession, the labels, the chronometer and the enabled state of the buttons.
 * processIntent runs from both onCreate and onNewIntent, so an instance brought to the front
 * switches to the newly passed session.
 */
package com.zenvavan.communicatorgo.ui.phone.call;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.zenvavan.communicatorgo.App;
import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.common.CommonNotificationsManager;
import com.zenvavan.communicatorgo.pw.model.Extension;
import com.zenvavan.communicatorgo.pw.model.Profile;
import com.zenvavan.communicatorgo.pw.model.PwEvents;
import com.zenvavan.communicatorgo.sip.api.SipCallSession;
import com.zenvavan.communicatorgo.sip.events.CheckBluetoothAvailabilityEvent;
import com.zenvavan.communicatorgo.sip.events.Events;
import com.zenvavan.communicatorgo.sip.events.SipEvents;
import com.zenvavan.communicatorgo.sip.service.MediaManager;
import com.zenvavan.communicatorgo.sip.service.SipService;
import com.zenvavan.communicatorgo.sip.utils.Compatibility;
import com.zenvavan.communicatorgo.ui.ModuleActivity;
import com.zenvavan.communicatorgo.ui.phone.call.transfer.CallTransferActivity;
import com.zenvavan.communicatorgo.ui.settings.CountryAndPhoneActivity;
import com.zenvavan.communicatorgo.ui.widgets.DialpadRelativeLayout;
import com.zenvavan.communicatorgo.utils.Logger;
import com.zenvavan.communicatorgo.utils.PhoneNumberUtils;
import com.zenvavan.communicatorgo.utils.Utils;
import com.zenvavan.communicatorgo.utils.bluetooth.BluetoothWrapper;
import com.bumptech.glide.Glide;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class OngoingCallActivity extends ModuleActivity implements SensorEventListener, DialpadRelativeLayout.DialpadKeyListener {
	private static String TAG = OngoingCallActivity.class.getSimpleName();

	private static final String ACTION_MAKE_CALL_VIA_CALLBACK = "ACTION_MAKE_CALL_VIA_CALLBACK";
	private static final String ACTION_SHOW_ONGOING_CALL = "ACTION_SHOW_ONGOING_CALL";
	protected static final String ACTION_MAKE_CALL = "ACTION_MAKE_CALL";
	public static final String EXTRA_CALL_SESSION = "EXTRA_CALL_SESSION";
	public static final String EXTRA_CALLEE = "EXTRA_CALLEE";
	public static final String EXTRA_CALLEE_NAME = "EXTRA_CALLEE_NAME";

	// Proximity sensor - used to hide screen from user when call takes place at near distance
	private SensorManager 	mSensorManager;
	/**
	 * Proximity sensor from getDefaultSensor. It is null on devices without one, in which case
	 * onSensorChanged is never called.
	 */
	private Sensor 			mSensor;
	/**
	 * Created only when the platform reports support for the proximity screen-off level. It stays
	 * null otherwise, and onSensorChanged then does nothing.
	 */
	private PowerManager.WakeLock 	proximityWakeLock;
	private PowerManager powerManager;
	/**
	 * Tracks whether the lock is currently acquired, so acquire and release run only when the
	 * near/far state changes.
	 */
	private boolean isProximityWakeHeld;
	private int proximityScreenOffWakeLockLevel = PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK;
    /**
     * Static, so the reflective lookup done in onCreate is cached for the life of the process once
     * it succeeds.
     */
    private static Method powerLockReleaseIntMethod = null;

	/**
	 * Also serves as the status label, showing texts such as "CALLING..." or "RINGING..." until
	 * the call is confirmed and timing starts.
	 */
	@Bind(R.id.fragment_call_chronometer)	protected Chronometer 	chronometer;

	@Bind(R.id.fragment_call_mute) 			protected FrameLayout 	mute;
	@Bind(R.id.fragment_call_hold) 			protected FrameLayout 	holdCall;
	@Bind(R.id.fragment_call_keypad)        protected FrameLayout   keypad;
	@Bind(R.id.fragment_call_speaker)       protected FrameLayout   speaker;
	@Bind(R.id.fragment_call_bluetooth)       	protected FrameLayout bluetooth;
	@Bind(R.id.fragment_call_dialpadWrapper)    protected LinearLayout	dialpadWrapper;
	@Bind(R.id.fragment_call_keypadFeedback)    protected EditText 		dialpadFeedback;
	@Bind(R.id.fragment_call_keypadLayout) 		protected DialpadRelativeLayout dialpad;
	@Bind(R.id.fragment_call_transfer)			protected FrameLayout 	transfer;
	@Bind(R.id.fragment_call_audioSettings)    	protected FrameLayout 	audioSettings;

	@Bind(R.id.fragment_call_hangup) protected LinearLayout hangup;

	@Bind(R.id.fragment_call_number) protected TextView numberLabel;
	@Bind(R.id.fragment_call_avatar) protected ImageView avatar;

	@Bind(R.id.fragment_call_info) protected View callInfo;

	boolean mCallMuted = false;
	boolean speakerOn = false;
	private boolean btOn;
	private boolean mCallRecording;

	/**
	 * Set by the transfer-kind popup (true for supervised) and reset to false once a contact or
	 * number target has been chosen.
	 */
	private boolean supervisedTransfer;
	/**
	 * Once true, later 603, 404 or active-call 401 events post a ReinviteCall to resume the
	 * original call.
	 */
	private boolean supervisedTransferAttempted;
	/**
	 * Set when a contact transfer is started. While true, 603 and 404 responses no longer close
	 * the screen.
	 */
	private boolean transferAttempted;

	/**
	 * Null until a session arrives by intent or by a call-state event, and set back to null on
	 * DISCONNECTED. onClick closes the screen while it is null.
	 */
	protected SipCallSession callSession;

	/**
	 * Created on the main thread, so the delayed bus posts made through it run there.
	 */
	private Handler eventBusDelayHandler = new Handler();

	/**
	 * Time in ms of the first hangup tap. A repeat tap more than 3000 ms later forces a SIP stack
	 * restart.
	 */
	protected long hangupButtonPressed;

	private SimpleDateFormat formatter;
	private Handler durationCounterHandler;
	private Runnable counterRunnable;
	private ProgressDialog callBackProgress;
	private TextView mSecureMediaIndicator;
	private Extension extension;
	private View callViewRoot;

	/**
	 * FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance forward, and the intent then
	 * arrives through onNewIntent rather than onCreate.
	 */
	public static Intent showOngoingCall(Context context, SipCallSession callSession) {
		Intent i = new Intent(context, OngoingCallActivity.class);
		i.setAction(ACTION_SHOW_ONGOING_CALL);
		i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		i.putExtra(EXTRA_CALL_SESSION, callSession);
		return i;
	}

	/**
	 * Leaves the choice between direct SIP and callback to handleMakingCall, based on registration
	 * state and preferences.
	 */
	public static Intent makeCall(Context context, String callee, String calleeName) {
		Intent i = new Intent(context, OngoingCallActivity.class);
		i.setAction(ACTION_MAKE_CALL);
		i.putExtra(EXTRA_CALLEE, callee);
		i.putExtra(EXTRA_CALLEE_NAME, calleeName);
		return i;
	}

	/**
	 * Forces the callback path. handleMakingCall closes the screen at once if PW is not registered
	 * or the profile has no phone number.
	 */
	public static Intent makeCallViaCallback(Context context, String callee, String calleeName) {
		Intent i = new Intent(context, OngoingCallActivity.class);
		i.setAction(ACTION_MAKE_CALL_VIA_CALLBACK);
		i.putExtra(EXTRA_CALLEE, callee);
		i.putExtra(EXTRA_CALLEE_NAME, calleeName);
		return i;
	}

    /**
     * True when the last matching call-state event reported more than one session.
     */
    private boolean hasOtherCall;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		Logger.i(TAG, "onCreate called");
	    // Lets the call screen appear over the lock screen, wake the display and keep it on for
	    // the whole call.
	    getWindow().addFlags(
			    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
	                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
	                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
	                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
	    );

	    setContentView(R.layout.activity_ongoing_call);
	    callViewRoot = findViewById(R.id.view_call_root);
	    Toolbar toolbar = (Toolbar) findViewById(R.id.activity_module_toolbar);
	    setSupportActionBar(toolbar);

	    // Fills the @Bind fields. These must be bound before the listener setup and visibility
	    // changes further down.
	    ButterKnife.bind(this);
	    app = (App) getApplicationContext();

	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    getSupportActionBar().setHomeButtonEnabled(true);

	    mMainDrawer = (FrameLayout) findViewById(R.id.activity_modules_main_drawer);
	    mDrawerList = (ListView) findViewById(R.id.activity_modules_drawer_menu);
	    mDrawerLayout = (DrawerLayout) findViewById(R.id.activity_modules_drawer_layout);
	    mSecureMediaIndicator = (TextView) findViewById(R.id.fragment_call_secureMediaIndicator);

	    ButterKnife.bind(this);
	    mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
	    mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		initDrawer();

		try {
			proximityScreenOffWakeLockLevel = PowerManager.class.getClass().getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").getInt(null);
		} catch (Throwable ignored) { }

		powerManager = ((PowerManager)getSystemService(POWER_SERVICE));
		// Reads the hidden PROXIMITY_SCREEN_OFF_WAKE_LOCK level by reflection. Any failure in this
		// block leaves proximityWakeLock null, so the proximity screen-off feature is simply
		// unavailable.
		try {
			int proximityScreenOffWakeLock = PowerManager.class.getDeclaredField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").getInt(null);

			boolean supportProximity = false;

			// API 17 and above ask isWakeLockLevelSupported directly. Older releases fetch the
			// supported-flags bitmask and test the level's bits against it.
			if (Compatibility.isCompatible(17)) {
				Method method = powerManager.getClass()
						.getDeclaredMethod("isWakeLockLevelSupported", int.class);
				supportProximity = (Boolean)method.invoke(powerManager, proximityScreenOffWakeLock);
				Logger.d(TAG, "Use 4.2 detection way for proximity sensor detection. Result is " + supportProximity);
			} else {
				Method method = powerManager.getClass()
						.getDeclaredMethod("getSupportedWakeLockFlags");
				int supportedFlags = (Integer)method.invoke(powerManager);
				Logger.d(TAG, "Proxmity flags supported : " + supportedFlags);
				// Any overlap between the supported flags and the level counts as support; a zero
				// result of the AND means unsupported.
				if ((supportedFlags & proximityScreenOffWakeLock) != 0x0) {
					supportProximity = true;
				} else {
					supportProximity = false;
				}
			}

			if (supportProximity) {
				Logger.d(TAG, "We can use native screen locker");
				proximityWakeLock = powerManager.newWakeLock(proximityScreenOffWakeLock, "com.zenvavan.communicatorgo.CallProximityLock");
				// Not reference-counted, so a single release undoes the lock no matter how often
				// it was acquired. isProximityWakeHeld still prevents repeat acquires.
				proximityWakeLock.setReferenceCounted(false);
			}
		} catch (Exception e) {
			Logger.d(TAG, "Impossible to get power manager supported wake lock flags ");
		}
		// Lookup failures are only logged and the cache stays null, so the next onCreate tries
		// again.
		if (powerLockReleaseIntMethod == null) {
			try {
				powerLockReleaseIntMethod = proximityWakeLock.getClass().getDeclaredMethod("release", int.class);
			} catch (Exception e) {
				Logger.d(TAG, "Impossible to get power manager release with it");
			}
		}

	    formatter = new SimpleDateFormat("hh:mm:ss", Locale.US);
	    durationCounterHandler = new Handler();

	    // The dialpad stays hidden until the keypad button toggles it.
	    dialpadWrapper.setVisibility(View.GONE);

	    // Key taps on the in-call dialpad are routed to onKeyPressed, which sends DTMF.
	    dialpad.setDialpadKeyListener(this);

	    // Every button shares the one onClick, which dispatches on the view id.
	    mute.setOnClickListener(this);
	    audioSettings.setOnClickListener(this);
	    transfer.setOnClickListener(this);
	    holdCall.setOnClickListener(this);
	    keypad.setOnClickListener(this);
	    hangup.setOnClickListener(this);
	    speaker.setOnClickListener(this);
	    bluetooth.setOnClickListener(this);
	    callInfo.setOnClickListener(this);
	    // Cleared before any callback is requested, because the CallbackSuccessful handler checks
	    // it before closing the screen.
	    callbackErrorReceived = false;

		// The intent is handled before this activity subscribes to the default bus.
		processIntent(getIntent());

        EventBus.getDefault().register(this);
	    App.app.sendScreenView(TAG);
    }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d(TAG, "onNewIntent");
		processIntent(intent);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		Logger.d(TAG, "onPostCreate");

		if (mDrawerToggle != null) {
			mDrawerToggle.syncState();
		}
	}

	/**
	 * Builds the label from the dialled number. For example, "2002" with name "Bob" gives "Bob
	 * (2002)", and "*1251001" with an empty name gives "*1251001 (voicemail)". The lookup then
	 * uses "1001", and a matching extension replaces the label with "name (voicemail)" and loads
	 * its avatar. Both arguments must be non-null because isEmpty is called on them.
	 */
	protected void showCallUiFromArgs(String callee, String calleeName) {
		Logger.d(TAG, "showCallUiFromArgs");
		boolean voicemail = callee.startsWith("*125");
		String displayName = calleeName.isEmpty() ? callee : calleeName + " ("+callee+")";
		if(voicemail) displayName = calleeName.isEmpty() ? callee + " (voicemail)" : calleeName + " (voicemail)";
		numberLabel.setText(displayName);
		extension = Extension.getByExtension(App.db.getReadableDatabase(), callee.replace("*125", ""));
		if (extension != null) {
			numberLabel.setText(extension.name + " (" + (voicemail ? "voicemail" : extension.extension) + ")");
			Glide.with(this).load(Utils.getAvatarGlideUrl(extension.getAvatarFileName())).placeholder(R.drawable.ic_contact_picture).into(avatar);
		}
	}

	/**
	 * Refreshes the secure-media indicator, the remote label and avatar, the chronometer and the
	 * call notification from callSession. It does nothing while callSession is null.
	 */
	private void showCallUiFromSession() {
		Logger.d(TAG, "showCallUiFromSession");
		if (callSession != null) {
			if (callSession.isMediaSecure()) {
				mSecureMediaIndicator.setText(R.string.secure_media);
				mSecureMediaIndicator.setTextColor(getResources().getColor(R.color.call_btn_green));
				mSecureMediaIndicator.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_green_18dp, 0, 0, 0);
			} else {
				mSecureMediaIndicator.setText(R.string.media_not_secure);
				mSecureMediaIndicator.setTextColor(getResources().getColor(R.color.red_A700));
				mSecureMediaIndicator.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_open_red_18dp, 0, 0, 0);
			}
			// Extracts the user part of the remote contact. For example, a contact of
			// "<sip:1001@host>", "<sips:1001@host>" or "<tel:1001>" yields "1001".
			String contact = callSession.getRemoteContact();
			String callee = contact.substring(contact.indexOf(':') + 1).split("[@;>]")[0];
			extension = Extension.getByExtension(App.db.getReadableDatabase(), callee);
			// The extension lookup above used the raw user part. The "Voicemail" text only shows
			// when no extension matched, because a match overwrites the label.
			if(callee.equals(App.app.profile.getVoicemailNumber())) callee = "Voicemail";
			numberLabel.setText(callee);
			if (extension != null) {
				numberLabel.setText(extension.name + " (" + extension.extension + ")");
				Glide.with(this).load(Utils.getAvatarGlideUrl(extension.getAvatarFileName())).error(R.drawable.ic_contact_picture).into(avatar);
			} else {
				avatar.setImageResource(R.drawable.ic_contact_picture);
			}
			// Once connected, the chronometer counts from the session's connect start time, so a
			// reopened screen shows the elapsed time of the call rather than starting again from
			// zero; before that the status text stays.
			if (callSession.getConnectStart() > 0) {
				chronometer.setBase(callSession.getConnectStart());
				chronometer.start();
			}

			// Update call notification
			CommonNotificationsManager.getInstance(this).showNotificationForCall(callSession);
		}
	}

	/**
	 * Any action other than ACTION_SHOW_ONGOING_CALL, including both call-placing actions, goes to
	 * handleMakingCall.
	 */
	private void processIntent(Intent intent) {
		Logger.d(TAG, "processIntent");
		if(intent.getAction().equals(ACTION_SHOW_ONGOING_CALL)) {
			callSession = intent.getParcelableExtra(EXTRA_CALL_SESSION);
			Logger.i(TAG, "should restore session " + callSession);
			showCallUiFromSession();
		} else {
			handleMakingCall(intent);
		}
	}

	/**
	 * Rewrites the number as E.164 only when the preference is on, the number is longer than the
	 * user's own extension and it does not start with "*". For example, with extension "1001",
	 * "0612345678" is formatted if it is valid for the profile's country code. The number is then
	 * normalized and logged, and only after that is a route chosen.
	 */
	protected void handleMakingCall(Intent intent) {
		String action = intent.getAction();
		String callee = intent.getStringExtra(EXTRA_CALLEE);
		String calleeName = intent.getStringExtra(EXTRA_CALLEE_NAME);

		if (App.app.prefs.getBoolean("useE164Formatting", false) && (callee.length() > Profile.getInstance(this).getExtension().length() && !callee.startsWith("*"))) {
			if (PhoneNumberUtils.isValidNumberForCountry(callee, Profile.getInstance(this).getCountryCode())) {
				callee = PhoneNumberUtils.formatNumber(callee, Profile.getInstance(this).getCountryCode());
				Logger.i(TAG, "Formatted number: " + callee);
			}
		}
		callee = PhoneNumberUtils.normalize(callee);

		// Insert call log
		com.zenvavan.communicatorgo.sip.models.CallLog.getInstance(app).logOutgoingCall(callee, calleeName);
		// The order of the branches below decides the route. An explicit callback comes first,
		// then callback-always when PW is registered, then direct SIP, then callback as a
		// fallback. If nothing is registered, a toast is shown and the screen closes.
		boolean sipConnected = app.registrationStatus.isSipRegistered();
		boolean pwConnected = app.registrationStatus.isPwRegistered();

		boolean useCallbackAlways = App.app.prefs.getBoolean("useCallbackAlways", false);

		if (action.equals(ACTION_MAKE_CALL_VIA_CALLBACK)) {
			if (!pwConnected || app.profile.getPhoneNumber().isEmpty()) {
				finish();
			} else {
				makeCallViaCallback(callee);
			}
		} else if (pwConnected && useCallbackAlways && !app.profile.getPhoneNumber().isEmpty()) {
			makeCallViaCallback(callee);
		} else if (sipConnected) {
			Logger.i(TAG, "should call " + callee);
			showCallUiFromArgs(callee, calleeName);
			// The SIP call starts with the MakeCall post. The option buttons stay disabled until
			// an EARLY or CONFIRMED state event enables them again.
			mEventBus.post(new Events.MakeCall(callee));
			chronometer.setText("CALLING...");
			disableOptionsButtons();
		} else if (pwConnected) {
			makeCallViaCallback(callee);
		} else {
			Toast.makeText(this, R.string.cant_make_call_without_network, Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	/**
	 * Hides the call view and needs both a phone number and a country code in the profile;
	 * otherwise it shows the settings dialog instead. The progress dialog can only be left through
	 * its Cancel button, which closes the screen. A success is handled by
	 * onEventMainThread(CallbackSuccessful).
	 */
	private void makeCallViaCallback(String number) {
		Logger.d(TAG, "makeCallViaCallback number=" + number);
		callViewRoot.setVisibility(View.INVISIBLE);
		boolean simNumberNotSet = TextUtils.isEmpty(app.profile.getPhoneNumber());
		boolean countryCodeNotSet = TextUtils.isEmpty(app.profile.getCountryCode());

		if (!simNumberNotSet && !countryCodeNotSet) {
			callBackProgress = new ProgressDialog(this);
			callBackProgress.setCancelable(false);
			callBackProgress.setMessage("Arranging callback, please wait...");
			callBackProgress.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dismissProgressDialog();
					finish();
				}
			});
			callBackProgress.show();
			mEventBus.post(new PwEvents.InitiateCallback(number));
		} else {
			showSimNumberAndCountryNotSetDialog();
		}
	}

	/**
	 * Both buttons close this screen. The positive button opens the country and phone settings
	 * first.
	 */
	private void showSimNumberAndCountryNotSetDialog() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.settings)
				.setMessage(R.string.country_or_phone_number_not_set)
				.setPositiveButton(R.string.open_settings, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						startActivity(new Intent(OngoingCallActivity.this, CountryAndPhoneActivity.class));
						finish();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						finish();
					}
				})
				.show();
	}

	@Override
    public void onResume() {
        super.onResume();
		Logger.i(TAG, "onResume called");

		mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);

		if(callSession != null) {
			prepareDrawer(callSession.getNormalizedRemoteContact());
			mEventBus.post(new Events.FocusCall(callSession.getCallId()));
		} else {
			prepareDrawer(MENU_PHONE);
		}

		// Added here and removed in onPause, so the entry is present only while this screen is in
		// the foreground.
		app.foregroundActivities.add(TAG);

		mEventBus.post(new CheckBluetoothAvailabilityEvent());
		// The button's visibility and selected state are taken from MediaManager immediately,
		// without waiting for the result of the availability check posted above.
		bluetooth.setVisibility(MediaManager.getInstance(App.app).canBluetooth() ? View.VISIBLE : View.GONE);
		btOn = MediaManager.getInstance(App.app).canBluetooth();
		bluetooth.setSelected(btOn);
    }

    @Override
    public void onPause() {
		app.foregroundActivities.remove(TAG);
		if(durationCounterHandler != null) {
			durationCounterHandler.removeCallbacks(counterRunnable);
			durationCounterHandler = null;
			counterRunnable = null;
		}
        super.onPause();
        Logger.i(TAG, "onPause called");
	    mSensorManager.unregisterListener(this);
		// The screen is off only while this screen listens; the sensor's next reading after
		// onResume takes the lock again.
		if (isProximityWakeHeld) {
			proximityWakeLock.release();
			isProximityWakeHeld = false;
		}
    }

	@Override
    public void onStop() {
		super.onStop();
        Logger.i(TAG, "onStop called");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
        Logger.i(TAG, "onDestroy called");
        EventBus.getDefault().unregister(this);
		mSensorManager.unregisterListener(this);
		mEventBus.unregister(this);
	}

	/**
	 * Waits 2000 ms before closing, so that a callback error setting callbackErrorReceived in that
	 * window keeps the screen open.
	 */
	public void onEventMainThread(PwEvents.CallbackSuccessful event) {
		Logger.d(TAG, "onEventMainThread " + event.getClass().getSimpleName());
		chronometer.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!callbackErrorReceived) {
					dismissCallbackProgressDialog();
					Toast.makeText(OngoingCallActivity.this, "Call arranged successfully. Please wait.", Toast.LENGTH_LONG).show();
					finish();
				}
			}
		}, 2000);
	}

	/**
	 * Does nothing when no callback dialog was created or it is already hidden.
	 */
	private void dismissCallbackProgressDialog() {
		if (callBackProgress != null && callBackProgress.isShowing()) {
			callBackProgress.dismiss();
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		boolean lockerEnabled;
		if (event.values[0] < 1.0f) {
			lockerEnabled = true;
		} else {
			lockerEnabled = false;
		}
		if (lockerEnabled) {
			if (proximityWakeLock != null) {
				if (!isProximityWakeHeld) {
					proximityWakeLock.acquire();
					isProximityWakeHeld = true;
				}
			}

		} else {
			if (proximityWakeLock != null) {
				if (isProximityWakeHeld) {
					proximityWakeLock.release();
					isProximityWakeHeld = false;
				}
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int i) {

	}

	@Override
	public void onBackPressed() {
		Logger.d(TAG, "onBackPressed");
		if (SipService.getActiveCalls().isEmpty()) {
			super.onBackPressed();
		} else {
			showHangupCurrentCallDialog();
		}
	}

	private void showHangupCurrentCallDialog() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.call_in_progress)
				.setMessage(R.string.hang_up_current_call)
				.setPositiveButton(R.string.hang_up, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// Simulates a hangup tap, so confirming takes exactly the same path as the
						// hangup button.
						hangup.performClick();
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Logger.d("KeyCode", "" + keyCode);
		Logger.d("KeyEvent", "" + event);
		return super.onKeyDown(keyCode, event);
	}

	@Override
    public void onClick(View v) {
	    if (callSession == null) {
			finish();
		    CommonNotificationsManager.getInstance(this).cancelCalls();
	    } else {
		    switch (v.getId()) {
			    case R.id.fragment_call_transfer:
				    Logger.d(TAG, "call transfer clicked");
				    showTransferKindPopup(v);
				    break;
				case R.id.fragment_call_info:
					Logger.d(TAG, "call info clicked");
					DialogFragment df = CallInfoDialogFragment.newInstance(callSession.getCallId());
					df.show(getFragmentManager(), CallInfoDialogFragment.TAG);
					break;
				case R.id.fragment_call_audioSettings:
					Logger.d(TAG, "call audio settings clicked");
					CallVolumeControlFragment cvcf = new CallVolumeControlFragment();
					cvcf.show(getSupportFragmentManager(), CallVolumeControlFragment.TAG);
					break;
				case R.id.fragment_call_bluetooth:
					Logger.d(TAG, "call bluetooth clicked");
					// Turns the speaker off first through its own click path, so its state and the
					// delayed bus post stay consistent.
					if (speakerOn) {
						speaker.performClick();
					}

					btOn = !btOn;
					mEventBus.post(new SipEvents.SetBtOn(btOn));

					bluetooth.setSelected(btOn);
					break;
			    case R.id.fragment_call_speaker:
				    Logger.d(TAG, "call speaker clicked");
				    speakerOn = !speakerOn;
				    speaker.setSelected(speakerOn);
				    // The UI flips at once, but the audio change reaches the bus 500 ms later.
				    // Turning the speaker on also deactivates an active Bluetooth route.
				    postDelayedToEventBus(new SipEvents.SetSpeakerPhoneOn(speakerOn));

					if (BluetoothWrapper.getInstance(App.app).isBluetoothActive()) {
						BluetoothWrapper.getInstance(App.app).setBluetoothActive(false);
						bluetooth.setBackgroundColor(Color.TRANSPARENT);
					}
				    break;
			    case R.id.fragment_call_mute:
				    Logger.d(TAG, "call mute clicked");
				    mCallMuted = !mCallMuted;
				    postDelayedToEventBus(new SipEvents.MicrophoneMute(mCallMuted));
				    mute.setSelected(mCallMuted);
				    break;
			    case R.id.fragment_call_hold:
				    Logger.d(TAG, "call hold clicked");
				    // The button's selected state flips locally, while the event sent depends on
				    // the session's current local-hold state. A held call is re-invited, and any
				    // other call is held.
				    boolean holdCallFlag = !holdCall.isSelected();
				    holdCall.setSelected(holdCallFlag);
				    postDelayedToEventBus(callSession.isLocalHeld() ? new Events.ReinviteCall(callSession.getCallId()) : new Events.HoldCall(callSession.getCallId()));
				    break;
			    case R.id.fragment_call_keypad:
				    Logger.d(TAG, "call keypad clicked");
				    mCallRecording = !mCallRecording;
				    // isShown is read after the visibility change, so the button's selected state
				    // follows the new dialpad visibility.
				    dialpadWrapper.setVisibility(dialpadWrapper.isShown() ? View.GONE : View.VISIBLE);
				    keypad.setSelected(dialpadWrapper.isShown());
				    break;
			    case R.id.fragment_call_hangup:
				    Logger.d(TAG, "call hangup clicked");
				    TextView callLabel = (TextView) hangup.findViewById(R.id.fragment_call_hangup_label);

				    // A second tap while the label reads "hanging up" only acts after 3000 ms. For
				    // example, a first tap at t=0 and a second at t=2000 does nothing, while a
				    // second at t=4000 posts ForceRestartStack.
				    if (callLabel.getText().toString().equals(getString(R.string.hanging_up))) {
					    if (System.currentTimeMillis() - hangupButtonPressed > 3000) {
						    mEventBus.post(new SipEvents.ForceRestartStack());
					    }
					    break;
				    }

				    if (callSession != null) {
						postDelayedToEventBus(new Events.HangupCall(callSession.getCallId()));
						disableOptionsButtons();

						callLabel.setText(R.string.hanging_up);
						hangupButtonPressed = System.currentTimeMillis();
				    } else {
					    finish();
				    }
				    break;
		    }
	    }
    }

	/**
	 * Supervised transfers hide the "all my devices" option. Targets pass the call id for a
	 * supervised transfer and -1 for a blind one, then reset supervisedTransfer.
	 */
	private void showTransferPopup(View v) {
		PopupMenu transferOptions = new PopupMenu(this, v);
		transferOptions.inflate(R.menu.popup_transfer_options);
		if (supervisedTransfer) {
			MenuItem toAllDevices = transferOptions.getMenu().findItem(R.id.popup_menu_all_my_devices);
			toAllDevices.setEnabled(false);
			toAllDevices.setVisible(false);
		}

		transferOptions.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				boolean handled = false;
				switch (item.getItemId()) {
					case R.id.popup_menu_all_my_devices:
						mEventBus.post(new Events.TransferActiveCall(App.app.profile.getExtension()));
						handled = true;
						break;
					case R.id.popup_menu_contact: {
						transferAttempted = true;
						startActivity(CallTransferActivity.launch(OngoingCallActivity.this, supervisedTransfer ? callSession.getCallId() : -1));
						if (supervisedTransfer) {
							supervisedTransferAttempted = true;
						}
						supervisedTransfer = false;
						handled = true;
					}
					break;
					case R.id.popup_menu_number:
						showTransferToNumberDialog();
						handled = true;
						break;
				}
				return handled;
			}
		});
		transferOptions.show();
	}

	/**
	 * The first step of a transfer. It records blind or supervised in supervisedTransfer and then
	 * opens the target popup, which reads that flag.
	 */
	private void showTransferKindPopup(final View v) {
		PopupMenu transferOptions = new PopupMenu(this, v);
		transferOptions.inflate(R.menu.popup_transfer_kind_options);

		transferOptions.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				boolean handled = false;
				switch (item.getItemId()) {
					case R.id.popup_menu_blind: {
						supervisedTransfer = false;
						showTransferPopup(v);
						handled = true;
					}
					break;
					case R.id.popup_menu_supervised:
						supervisedTransfer = true;
						showTransferPopup(v);
						handled = true;
						break;
				}
				return handled;
			}
		});
		transferOptions.show();
	}

	/**
	 * Uses the same id convention as the contact path: the call id when supervised, -1 when blind.
	 * supervisedTransferAttempted is recorded before the flag is reset.
	 */
	private void showTransferToNumberDialog() {
		TransferToNumberDialog ttnd = TransferToNumberDialog.getInstance(supervisedTransfer ? callSession.getCallId() : -1);
		ttnd.show(getSupportFragmentManager(), TransferToNumberDialog.TAG);
		if (supervisedTransfer) {
			supervisedTransferAttempted = true;
		}
		supervisedTransfer = false;
	}

	@Override
	public void onEventMainThread(Events.CallStateChangedEvent event) {
		Logger.d(TAG, "onEvent Events.CallStateChangedEvent: " + event);
		if(event.getAllSessions().isEmpty()) {
			finish();
		}
        if(callSession != null && callSession.getCallId() != event.getSession().getCallId()) {
            Logger.w(TAG, "event call id not matching");
        } else {
            hasOtherCall = event.getAllSessions().size() > 1;
            callSession = event.getSession();

            int callState = callSession.getCallState();
            int statusCode = callSession.getLastStatusCode();

            Logger.i(TAG, "callSession=" + callSession);
            Logger.i(TAG, "lastStatusCode="+statusCode);
            Logger.i(TAG, "callState=" + callState);
            Logger.i(TAG, "lastStatusComment="+callSession.getLastStatusComment());

            boolean localHold = callSession.isLocalHeld();
            Logger.i(TAG, "localHold: " + localHold);

            // On a SIP error finish the call unless a transfer was attempted; after a supervised transfer attempt, resume the call
            if (statusCode == 603) {
                Toast.makeText(this, "DECLINED (603)", Toast.LENGTH_SHORT).show();
                if(!transferAttempted) {
                    finish();
                }
                if (supervisedTransferAttempted) {
	                mEventBus.post(new Events.ReinviteCall(callSession.getCallId()));
                }
            }
            if (statusCode == 404) {
                Toast.makeText(this, "NOT FOUND (404)", Toast.LENGTH_SHORT).show();
                if(!transferAttempted) {
                    finish();
                }
                if (supervisedTransferAttempted) {
	                mEventBus.post(new Events.ReinviteCall(callSession.getCallId()));
                }
            }

            // A 401 response closes the screen only when the call is not active. Otherwise it
            // resumes the call after a supervised transfer attempt.
            if (statusCode == 401) {
                if (!callSession.isActive()) {
                    finish();
                } else {
	                if (supervisedTransferAttempted) {
		                mEventBus.post(new Events.ReinviteCall(callSession.getCallId()));
	                }
                }
            }

            // CALLING, EARLY and CONNECTING show status text, and CONFIRMED starts the timer from
            // the connect start. DISCONNECTED clears the session, turns the speaker off after 500
            // ms, closes the screen and returns before any UI refresh.
            switch(callState) {
                case SipCallSession.InvState.CALLING:
                    chronometer.setText("CALLING...");
	                prepareDrawer(callSession.getNormalizedRemoteContact());
                    break;
                case SipCallSession.InvState.INCOMING:
                    break;
                case SipCallSession.InvState.EARLY:
                    chronometer.setText("RINGING...");
	                enableOptionsButtons();
                    break;
                case SipCallSession.InvState.CONNECTING:
                    chronometer.setText("CONNECTING...");
                    break;
                case SipCallSession.InvState.CONFIRMED:
                    chronometer.setBase(callSession.getConnectStart());
                    chronometer.start();
	                enableOptionsButtons();
	                prepareDrawer(callSession.getNormalizedRemoteContact());
                    break;
                case SipCallSession.InvState.DISCONNECTED:
                    {
                        chronometer.setText("DISCONNECTED");
                        callSession = null;
						postDelayedToEventBus(new SipEvents.SetSpeakerPhoneOn(false));
                        finish();
                    }
                    return;
            }
            // Runs for every state except DISCONNECTED, refreshing the indicator, the label and
            // the notification from the updated session.
            showCallUiFromSession();
        }
    }

	/**
	 * Used while dialling and after a hangup tap. The hangup button itself is left enabled, so the
	 * hang-up and restart logic can still run.
	 */
	protected void disableOptionsButtons() {
		transfer.setEnabled(false);
		audioSettings.setEnabled(false);
		bluetooth.setEnabled(false);
		speaker.setEnabled(false);
		mute.setEnabled(false);
		keypad.setEnabled(false);
		holdCall.setEnabled(false);
	}

	private void enableOptionsButtons() {
		transfer.setEnabled(true);
		audioSettings.setEnabled(true);
		bluetooth.setEnabled(true);
		speaker.setEnabled(true);
		mute.setEnabled(true);
		keypad.setEnabled(true);
		holdCall.setEnabled(true);
	}

	@Override
	public void onKeyPressed(int[] keys) {
		KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keys[1]);
		char digit = event.getNumber();
		StringBuilder sb = new StringBuilder(dialpadFeedback.getText());
		sb.append(digit);
		dialpadFeedback.setText(sb.toString());
		if(callSession != null) {
			mEventBus.post(new Events.SendDtmf(callSession.getCallId(), keys[1]));
		}
	}

	@Override
	public void onPlusPressed() {
		//IGNORE
	}

	@Override
	public void onVoicemailButtonPressed() {
		//IGNORE
	}

	/**
	 * Posts given {@link Object} to EventBus after 500 ms
	 */
	protected void postDelayedToEventBus(final Object object) {
		// Every post uses the same 500 ms delay on one handler, so two quick toggles reach the bus
		// in the order they were tapped.
		eventBusDelayHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mEventBus.post(object);
			}
		}, 500);
	}
}
