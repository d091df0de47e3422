package com.zenvavan.communicatorgo.ui.phone.call;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvavan.communicatorgo.App;
import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.pw.model.Profile;
import com.zenvavan.communicatorgo.receiver.OutgoingCallReceiver;
import com.zenvavan.communicatorgo.sip.events.Events;
import com.zenvavan.communicatorgo.sip.events.SipEvents;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Call info and call volume dialogs (J19) against the event bus, and the app as the system dialer (J23). */
@RunWith(RobolectricTestRunner.class)
public class CallScreensTest {

    /** Stands where the SIP service listens: records what the dialogs ask of it. */
    public static class SipSide {
        final List<Object> seen = new ArrayList<>();

        public void onEvent(SipEvents.GetCallInfo event) {
            seen.add(event);
        }

        public void onEvent(Events.AdjustRxLevel event) {
            seen.add(event);
        }

        public void onEvent(Events.AdjustTxLevel event) {
            seen.add(event);
        }
    }

    private final SipSide sip = new SipSide();

    @Before
    public void register() {
        EventBus.getDefault().register(sip);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(sip);
        ReflectionHelpers.setStaticField(Profile.class, "PROFILE", null);
    }

    @Test
    public void callInfoAsksForTheCallAndListsTheAnswer() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CallInfoDialogFragment.newInstance(7).show(activity.getFragmentManager(), CallInfoDialogFragment.TAG);
        activity.getFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        assertEquals(1, sip.seen.size());
        assertEquals(7, ((SipEvents.GetCallInfo) sip.seen.get(0)).callId);

        EventBus.getDefault().post(new SipEvents.CallInfo(Arrays.asList(
                new CallInfoParameter("State", "CONFIRMED"), new CallInfoParameter("Codec", "PCMA/8000"))));
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Call info", shadowOf(dialog).getTitle().toString());
        ListView rows = (ListView) shadowOf(dialog).getView();
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("Codec", text(rows, 1, android.R.id.text1));
        assertEquals("PCMA/8000", text(rows, 1, android.R.id.text2));
    }

    @Test
    public void volumeBarsPostTheirLevels() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        new CallVolumeControlFragment().show(activity.getSupportFragmentManager(), CallVolumeControlFragment.TAG);
        activity.getSupportFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        SeekBar speaker = ShadowDialog.getLatestDialog().findViewById(R.id.fragment_call_volume_speaker);
        SeekBar mic = ShadowDialog.getLatestDialog().findViewById(R.id.fragment_call_volume_mic);
        assertEquals("unset levels read as unchanged", speaker.getMax() / 2, speaker.getProgress());
        assertTrue(sip.seen.isEmpty());

        speaker.setProgress(speaker.getMax());
        mic.setProgress(0);
        assertEquals(2.0f, ((Events.AdjustRxLevel) sip.seen.get(0)).level, 0f);
        assertEquals(0f, ((Events.AdjustTxLevel) sip.seen.get(1)).level, 0f);
    }

    @Test
    public void telCallIntentPlacesTheCallThroughTheCallScreen() {
        // as the dialer integration setting turns it on
        App.app.getPackageManager().setComponentEnabledSetting(new ComponentName(App.app, ExternalCallIntentHandlerActivity.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:+1%20555%200100"));
        assertEquals(ExternalCallIntentHandlerActivity.class.getName(),
                App.app.getPackageManager().resolveActivity(call, 0).activityInfo.name);

        ExternalCallIntentHandlerActivity handler = Robolectric.buildActivity(ExternalCallIntentHandlerActivity.class, call).setup().get();
        Intent placed = shadowOf(handler).getNextStartedActivity();
        assertEquals(OngoingCallActivity.class.getName(), placed.getComponent().getClassName());
        assertEquals("ACTION_MAKE_CALL", placed.getAction());
        assertEquals("+1 555 0100", placed.getStringExtra(OngoingCallActivity.EXTRA_CALLEE));
        assertTrue(handler.isFinishing());

        // a call from the phone app is taken over, an emergency call is left to it
        App.app.getPackageManager().setComponentEnabledSetting(new ComponentName(App.app, OutgoingCallReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        Profile.getInstance(App.app).setCountryCode("US");
        assertEquals(null, outgoingCall("0612345678"));
        placed = shadowOf(App.app).getNextStartedActivity();
        assertEquals(OngoingCallActivity.class.getName(), placed.getComponent().getClassName());
        assertEquals("0612345678", placed.getStringExtra(OngoingCallActivity.EXTRA_CALLEE));
        assertEquals("911", outgoingCall("911"));
        assertEquals(null, shadowOf(App.app).getNextStartedActivity());
    }

    /** Sends the phone app's ordered broadcast for a call; returns the number it is left to dial. */
    private static String outgoingCall(String number) {
        final String[] result = {"not delivered"};
        App.app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number),
                null, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        result[0] = getResultData();
                    }
                }, null, Activity.RESULT_OK, number, null);
        ShadowLooper.idleMainLooper();
        return result[0];
    }

    private static String text(ListView rows, int position, int id) {
        return ((TextView) rows.getAdapter().getView(position, null, rows).findViewById(id)).getText().toString();
    }
}
