/*
 * Tests PhoneActivity's dialer and recents pages by pressing their views and checking the intents
 * the activity records. Setup writes a completed profile with a voicemail number and a country,
 * and marks SIP as registered. Teardown undoes both and clears the static singletons so each test
 * starts fresh. press clicks keys in order and drains the main looper between them. assertCall
 * takes the next recorded intent and checks that it is a call to OngoingCallActivity with the
 * expected action, callee and name.
 */
package com.zenvavan.communicatorgo.ui.phone;

import android.content.Intent;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.providers.contacts.ContactsProvider;
import com.zenvavan.communicatorgo.App;
import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.model.CallLogEntry;
import com.zenvavan.communicatorgo.model.CallLogEntryExtra;
import com.zenvavan.communicatorgo.model.RegistrationStatus;
import com.zenvavan.communicatorgo.pw.model.Profile;
import com.zenvavan.communicatorgo.sip.models.CallLog;
import com.zenvavan.communicatorgo.ui.phone.call.OngoingCallActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The phone screen's dialer and recents pages, driven through their views. */
@RunWith(RobolectricTestRunner.class)
public class PhoneScreensTest {

    @Before
    public void signIn() {
        // the favorites page beside the dialer reads the phone's contacts
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // as the sign-in and the PBX configuration leave the profile
        Profile.getInstance(App.app).setEmail("ann@example.com").setPassword("pw").setCompleted(true)
                .setVoicemailNumber("*97").setCountryCode("US").save();
        // The registration status is app-wide and shared by every test, which is why tearDown sets
        // it back.
        App.app.registrationStatus.setSipStatusCode(RegistrationStatus.SipStatus.REGISTERED);
    }

    @After
    public void tearDown() {
        App.app.registrationStatus.setSipStatusCode(RegistrationStatus.SipStatus.REGISTERING);
        // Clearing these static fields drops the cached Profile and CallLog, so the next test
        // builds them again instead of seeing this test's data.
        ReflectionHelpers.setStaticField(Profile.class, "PROFILE", null);
        ReflectionHelpers.setStaticField(CallLog.class, "instance", null);
    }

    @Test
    public void dialerKeysDeleteRedialVoicemailPlusAndEmergency() {
        ActivityController<PhoneActivity> controller = Robolectric.buildActivity(PhoneActivity.class).setup();
        PhoneActivity phone = controller.get();
        EditText number = phone.findViewById(R.id.fragment_dialer_number);

        // Keys 1, 0, 0, 2 give "1002", delete leaves "100", then 3 and * give "1003*".
        press(phone, R.id.dialer_1, R.id.dialer_0, R.id.dialer_0, R.id.dialer_2, R.id.fragment_dialer_del,
                R.id.dialer_3, R.id.dialer_star);
        assertEquals("1003*", number.getText().toString());
        // Deleting the "*" leaves "1003"; the call then goes out with no name and the field is
        // emptied.
        press(phone, R.id.fragment_dialer_del, R.id.fragment_dialer_call);
        assertCall(phone, "ACTION_MAKE_CALL", "1003", "");
        assertEquals("", number.getText().toString());

        // back from the call screen, an empty field takes the last number; a long press calls it back
        controller.pause().resume();
        // With the field empty, a tap only fills in the last number, 1003; no call intent is
        // checked here.
        press(phone, R.id.fragment_dialer_call);
        assertEquals("1003", number.getText().toString());
        phone.findViewById(R.id.fragment_dialer_call).performLongClick();
        assertCall(phone, "ACTION_MAKE_CALL_VIA_CALLBACK", "1003", "");

        // The callback call leaves the field empty again, so a long press on 0 yields just "+".
        phone.findViewById(R.id.dialer_0).performLongClick();
        assertEquals("+", number.getText().toString());
        phone.findViewById(R.id.dialer_1).performLongClick();
        // A long press on 1 calls the voicemail number *97 from the profile set up above, named
        // "Voicemail".
        assertCall(phone, "ACTION_MAKE_CALL", "*97", "Voicemail");

        number.setText("");
        press(phone, R.id.dialer_9, R.id.dialer_1, R.id.dialer_1, R.id.fragment_dialer_call);
        // 911 is not placed through OngoingCallActivity; it is handed to the system dialer as
        // ACTION_DIAL with a tel: URI.
        Intent emergency = shadowOf(phone).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, emergency.getAction());
        assertEquals("tel:911", emergency.getDataString());
    }

    @Test
    public void toneModeDialsAfterThePauseOrOnPound() {
        ActivityController<PhoneActivity> controller = Robolectric.buildActivity(PhoneActivity.class).setup();
        PhoneActivity phone = controller.get();

        // The speaker key turns tone mode on before 2 and 0 are keyed.
        press(phone, R.id.fragment_dialer_speaker, R.id.dialer_2, R.id.dialer_0);
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        // 4 s after the 0 nothing has been dialed, and pressing 1 starts the wait over.
        press(phone, R.id.dialer_1);
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertNull("each key restarts the 5 s wait", shadowOf(phone).getNextStartedActivity());
        // Two more seconds make 6 s since the last key, past the 5 s wait, so "201" is dialed.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertCall(phone, "ACTION_MAKE_CALL", "201", "");

        controller.pause().resume();
        // In tone mode the pound key dials at once, without the wait, and is not part of the
        // number.
        press(phone, R.id.fragment_dialer_speaker, R.id.dialer_7, R.id.dialer_pound);
        assertCall(phone, "ACTION_MAKE_CALL", "7", "");

        // leaving the screen ends tone mode without dialing
        controller.pause().resume();
        press(phone, R.id.fragment_dialer_speaker, R.id.dialer_8);
        // Pausing before the wait ends must cancel it: 6 s later, still no call has been started.
        controller.pause();
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertNull(shadowOf(phone).getNextStartedActivity());
    }

    @Test
    public void callLogRowCallsBackAndMissedCountIsCleared() throws InterruptedException {
        // An outgoing call is logged now and a missed call one second later, so the missed call is
        // the newer entry and is expected in row 0.
        CallLog.getInstance(App.app).logOutgoingCall("0612345678", "Ann");
        // a missed call as the SIP side logs it, a moment later
        CallLogEntry missed = new CallLogEntry("1001", "1001", CallLogEntry.TYPE_PHONE_NUMBER, System.currentTimeMillis() + 1000);
        missed.hasMissed = true;
        missed.callLogEntryExtra = new CallLogEntryExtra("1001", CallLogEntryExtra.TYPE_MISSED, missed.timestamp);
        CallLogEntry.save(App.db.getWritableDatabase(), missed);
        // A count of 2 is set so the test can see that opening recents resets it to 0.
        Profile.getInstance(App.app).setMissedCallCount(2).save();

        PhoneActivity phone = Robolectric.buildActivity(PhoneActivity.class, PhoneActivity.showRecents(App.app)).setup().get();
        ListView list = phone.findViewById(R.id.fragment_recents_list_view);
        // The rows appear asynchronously. The loop sleeps 10 ms and drains the main looper, up to
        // 500 times (about 5 s), until two rows exist.
        for (int tries = 0; tries < 500 && list.getChildCount() < 2; tries++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(0, Profile.getInstance(App.app).getMissedCallCount());
        assertEquals("1001", text(list.getChildAt(0), R.id.list_call_log_item_name));
        // Row 0 is the missed call, so its missed indicator must be visible.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.list_call_log_item_missed).getVisibility());
        assertEquals("Ann", text(list.getChildAt(1), R.id.list_call_log_item_name));
        assertEquals("0612345678", text(list.getChildAt(1), R.id.list_call_log_item_number));

        // The row's call button calls the logged number back with its saved name.
        list.getChildAt(1).findViewById(R.id.list_call_log_item_call).performClick();
        assertCall(phone, "ACTION_MAKE_CALL", "0612345678", "Ann");

        // Tapping the missed-call row opens a dialog listing that entry's calls; the first must
        // read "Missed Call".
        shadowOf(list).performItemClick(0);
        ShadowLooper.idleMainLooper();
        ListView calls = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Missed Call", text(calls.getAdapter().getView(0, null, calls), R.id.list_call_log_extra_item_description));
    }

    private static void press(PhoneActivity phone, int... ids) {
        for (int id : ids) {
            phone.findViewById(id).performClick();
            // Draining after every click lets each key's posted work finish before the next key,
            // so keys apply in order.
            ShadowLooper.idleMainLooper();
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void assertCall(PhoneActivity phone, String action, String callee, String name) {
        // Each call consumes the next recorded intent, so assertCall calls must follow the order
        // in which the activity started them.
        Intent call = shadowOf(phone).getNextStartedActivity();
        assertEquals(OngoingCallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals(action, call.getAction());
        assertEquals(callee, call.getStringExtra(OngoingCallActivity.EXTRA_CALLEE));
        assertEquals(name, call.getStringExtra(OngoingCallActivity.EXTRA_CALLEE_NAME));
    }
}
