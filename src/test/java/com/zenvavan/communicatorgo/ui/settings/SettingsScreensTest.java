/*
 * Exercises the main settings list and its sub-pages under Robolectric with no server. It checks
 * which screen each list item starts, the About texts, the General, codec order and Sounds
 * preferences, and the SIP events they post. A fresh SipEventsSeen is registered on the default
 * EventBus before each test and unregistered after, so its list holds, in order, the RestartStack
 * and QuitSipServiceEvent events one test caused. Pages are reached and tapped through their list
 * rows, as a user would, by openSubSettings and click, which SelfCareScreenTest also uses.
 */
package com.zenvavan.communicatorgo.ui.settings;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvavan.communicatorgo.App;
import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.sip.events.QuitSipServiceEvent;
import com.zenvavan.communicatorgo.sip.events.SipEvents;
import com.zenvavan.communicatorgo.ui.settings.model.SettingsItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /** Records the SIP events the settings screens post. */
    public static class SipEventsSeen {
        /**
         * Events are appended in the order posted. Tests compare the whole list, so any extra
         * event fails them.
         */
        final List<Class<?>> seen = new ArrayList<>();

        /**
         * EventBus finds these subscriber methods by the name onEvent and the event's parameter
         * type.
         */
        public void onEvent(SipEvents.RestartStack event) {
            seen.add(event.getClass());
        }

        public void onEvent(QuitSipServiceEvent event) {
            seen.add(event.getClass());
        }
    }

    private final SipEventsSeen sipEvents = new SipEventsSeen();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void register() {
        // the device's ringtones open in its media player
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The default bus outlives each test instance, so this instance must be unregistered
        // afterwards or later tests would record into it.
        EventBus.getDefault().register(sipEvents);
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(sipEvents);
    }

    @Test
    public void settingsItemsOpenTheirScreensAndFeedbackMail() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = (ListView) settings.findViewById(R.id.fragment_main_settings_list);
        // The list holds seven items with ids 0 to 6, each covered by a case below.
        assertEquals(7, list.getCount());

        for (int i = 0; i < list.getCount(); i++) {
            SettingsItem item = (SettingsItem) list.getItemAtPosition(i);
            // Each click starts an activity, read back with getNextStartedActivity and checked by
            // the item's id.
            shadowOf(list).performItemClick(i);
            Intent next = shadowOf(settings).getNextStartedActivity();
            switch (item.getId()) {
                case 0:
                case 3:
                case 6:
                    assertEquals(SubSettingsActivity.class.getName(), next.getComponent().getClassName());
                    SubSettingsActivity sub = Robolectric.buildActivity(SubSettingsActivity.class, next).setup().get();
                    assertEquals(item.getTitle(), sub.getSupportActionBar().getTitle().toString());
                    PreferenceFragment page = (PreferenceFragment)
                            sub.getFragmentManager().findFragmentById(R.id.activity_subsettings_content);
                    // One key proves the right page loaded: sipOverMobile for General (0),
                    // ringtone for Sounds (3), BLOCK_CALLER_ID for self care (6). Only id 6 must
                    // use SelfCareSettingsFragment.
                    String key = item.getId() == 0 ? "sipOverMobile" : item.getId() == 3 ? "ringtone" : "BLOCK_CALLER_ID";
                    assertNotNull(item.getTitle(), page.findPreference(key));
                    assertEquals(item.getId() == 6, page instanceof SelfCareSettingsFragment);
                    break;
                case 1:
                    assertEquals(CountryAndPhoneActivity.class.getName(), next.getComponent().getClassName());
                    break;
                case 2:
                    assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
                    break;
                case 4:
                    assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());
                    break;
                case 5:
                    // Item 5 opens a mail view whose subject is built from the installed version
                    // name.
                    assertEquals(Intent.ACTION_VIEW, next.getAction());
                    assertEquals("mailto:feedback@example.invalid", next.getDataString());
                    String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
                    assertEquals("Communicator Go " + version + " feedback", next.getStringExtra(Intent.EXTRA_SUBJECT));
                    break;
                // An item id with no case fails the test.
                default:
                    throw new AssertionError("unknown settings item " + item.getId());
            }
        }
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        // Both texts come from the About layout; the version matches the package's versionName.
        assertEquals("Version: " + version, text(about, R.id.activity_about_version));
        assertEquals("Edition: Free", text(about, R.id.activity_about_edition));
    }

    @Test
    public void generalSettingsSipOverMobileOffForceTcpAndDialerIntegration() {
        // The active network is a connected mobile one, so turning SIP over mobile off stops the
        // SIP service at once: QuitSipServiceEvent is posted and the app falls back to callback
        // mode.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        PreferenceFragment general = openSubSettings(0, "General");
        // no phone number and no country in the profile yet
        assertFalse(general.findPreference("useCallbackAlways").isEnabled());
        assertFalse(general.findPreference("useE164Formatting").isEnabled());

        // The checkbox starts on, so one tap turns it off.
        click(general, "sipOverMobile");
        assertFalse(((CheckBoxPreference) general.findPreference("sipOverMobile")).isChecked());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("sipOverMobile", true));
        assertEquals(Arrays.<Class<?>>asList(QuitSipServiceEvent.class), sipEvents.seen);
        assertEquals(App.MODE_CALLBACK, App.app.getCommunicationMode());

        // FORCE_TCP on posts RestartStack, the second recorded event.
        click(general, "FORCE_TCP");
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("FORCE_TCP", false));
        assertEquals(SipEvents.RestartStack.class, sipEvents.seen.get(1));

        PackageManager pm = app.getPackageManager();
        // Dialer integration switches both the external call handler and the outgoing call
        // receiver: the first tap enables both, the second disables them.
        ComponentName handler = new ComponentName(app, "com.zenvavan.communicatorgo.ui.phone.call.ExternalCallIntentHandlerActivity");
        ComponentName receiver = new ComponentName(app, "com.zenvavan.communicatorgo.receiver.OutgoingCallReceiver");
        click(general, "DIALER_INTEGRATION");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(handler));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(receiver));
        click(general, "DIALER_INTEGRATION");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(handler));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(receiver));
    }

    @Test
    public void generalSettingsWithoutPhoneRadioOrNumber() {
        // With no phone radio, the always-use-callback preference is absent from the General page.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(openSubSettings(0, "General").findPreference("useCallbackAlways"));
    }

    @Test
    public void codecOrderDraggedIsSavedAndReadBack() {
        PreferenceFragment general = openSubSettings(0, "General");
        // The codec priority row is the preference that carries an intent; if several did, the
        // last one found would be used.
        Preference codecs = null;
        for (int i = 0; i < general.getPreferenceScreen().getPreferenceCount(); i++) {
            if (general.getPreferenceScreen().getPreference(i).getIntent() != null) {
                codecs = general.getPreferenceScreen().getPreference(i);
            }
        }
        click(general, codecs);
        // The preference starts its intent through the application context, so the started
        // activity is read from the application's shadow.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(CodecPriorityActivity.class.getName(), next.getComponent().getClassName());

        ActivityController<CodecPriorityActivity> controller =
                Robolectric.buildActivity(CodecPriorityActivity.class, next).setup();
        RecyclerView rows = (RecyclerView) controller.get().findViewById(R.id.recycler_view);
        // Before the drag G722 @ 16000 is the first row.
        assertEquals("G722 @ 16000", text(rows.getChildAt(0), R.id.codec_name));

        // drag the first row by its handle down past the next two
        View first = rows.getChildAt(0);
        View handle = first.findViewById(R.id.drag_handle);
        float x = handle.getLeft() + handle.getWidth() / 2f;
        // The row's top is added because the handle's coordinates are relative to its row.
        float y = first.getTop() + handle.getTop() + handle.getHeight() / 2f;
        touch(rows, MotionEvent.ACTION_DOWN, x, y);
        // Ten quarter-row moves take the finger 2.5 rows down. With 100-pixel rows it drops at
        // y+250, past rows 1 and 2, so G722 becomes third.
        for (int step = 1; step <= 10; step++) {
            touch(rows, MotionEvent.ACTION_MOVE, x, y + step * first.getHeight() / 4f);
        }
        touch(rows, MotionEvent.ACTION_UP, x, y + 10 * first.getHeight() / 4f);

        String[] order = {"GSM/8000/1", "PCMA/8000/1", "G722/16000/1", "PCMU/8000/1", "ILBC/8000/1",
                "ISAC/16000/1", "speex/32000/1", "speex/16000/1", "speex/8000/1"};
        // The order is saved under codecPriority, joined with "|", and getCodecsByPriority reads
        // back the same list.
        assertEquals(String.join("|", order), App.app.prefs.getString("codecPriority", null));
        assertEquals(Arrays.asList(order), Arrays.asList(App.app.getCodecsByPriority()));
        assertEquals(98, App.app.getCodecPriority("G722/16000/1"));

        // RestartStack must be the single event and appears only once the codec screen is
        // destroyed, after the drag has been saved.
        controller.pause().stop().destroy();
        assertEquals(Arrays.<Class<?>>asList(SipEvents.RestartStack.class), sipEvents.seen);
    }

    @Test
    public void silentRingtoneStopsTheRingtoneUri() {
        // A stored ringtone URI is set first so the test shows that choosing Silent empties it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("ringtoneUri", "content://media/internal/audio/media/7").commit();
        PreferenceFragment sounds = openSubSettings(3, "Sounds");
        click(sounds, "ringtone");

        ShadowActivity activity = shadowOf(sounds.getActivity());
        // Tapping the ringtone row starts the system ringtone picker for a result.
        ShadowActivity.IntentForResult picker = activity.getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        // the picker hands back no URI for Silent
        activity.receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, (Uri) null));

        assertEquals("Silent", sounds.findPreference("ringtone").getSummary());
        // The ringtone key is stored as an empty string, not removed.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("ringtone", null));
        // read as MediaManager.startRing reads it
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("ringtoneUri",
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString()));
        // A freshly opened page still shows Silent, so the summary comes from what was stored.
        assertEquals("Silent", openSubSettings(3, "Sounds").findPreference("ringtone").getSummary());
    }

    /**
     * Starts SubSettingsActivity for a settings item with the given id and title, with empty text
     * and 0 for the other fields, from a plain activity. It builds that activity and returns the
     * PreferenceFragment in its content container.
     */
    static PreferenceFragment openSubSettings(int id, String title) {
        Activity caller = Robolectric.buildActivity(Activity.class).get();
        SubSettingsActivity.show(caller, new SettingsItem(id, title, "", 0));
        Intent intent = shadowOf(caller).getNextStartedActivity();
        SubSettingsActivity sub = Robolectric.buildActivity(SubSettingsActivity.class, intent).setup().get();
        return (PreferenceFragment) sub.getFragmentManager().findFragmentById(R.id.activity_subsettings_content);
    }

    /**
     * Taps the preference with that key; it fails if the key has no row in the page's list.
     */
    static void click(PreferenceFragment page, String key) {
        click(page, page.findPreference(key));
    }

    /** Taps the preference's row in the page's list, as the user does. */
    private static void click(PreferenceFragment page, Preference preference) {
        ListView list = (ListView) page.getView().findViewById(android.R.id.list);
        // Rows are matched by identity against the preference object, and the first match is
        // tapped.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == preference) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        throw new AssertionError(preference + " not in the list");
    }

    /**
     * Sends one touch event with equal down and event times, then drains the main looper so the
     * drag handlers run before the next event.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the text of a TextView found in the activity.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads the text of a TextView found under a list row.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
