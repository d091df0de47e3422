/*
 * Runs the app's SIP service under Robolectric against a local SipServer through the SipRig rule,
 * covering registration, outgoing and incoming calls, and the incoming-call screen. A test either
 * registers or just starts the service, then makes the server or the app place, answer, decline or
 * hang up calls. It checks the outcome in the call sessions SipRig recorded from the event bus,
 * the status on App.app, the IncomingCallActivity, the vibrator shadow and the call_log table.
 * sip.next consumes recorded sessions in order, so states must be asked for in the order they are
 * posted: asking for CONFIRMED after taking DISCONNECTED searches past it and times out.
 */
package com.zenvavan.communicatorgo.sip;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.widget.TextView;

import com.zenvavan.communicatorgo.App;
import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.common.CommonNotificationsManager;
import com.zenvavan.communicatorgo.model.CallLogEntryExtra;
import com.zenvavan.communicatorgo.pw.model.Profile;
import com.zenvavan.communicatorgo.sip.api.SipCallSession;
import com.zenvavan.communicatorgo.sip.events.Events;
import com.zenvavan.communicatorgo.sip.events.SipEvents;
import com.zenvavan.communicatorgo.sip.models.CallLog;
import com.zenvavan.communicatorgo.sip.service.SipService;
import com.zenvavan.communicatorgo.ui.phone.call.IncomingCallActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Constructor;

import pbx.SipServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SipCallsTest {
    /**
     * Before each test the rule starts a SipServer that knows USER's secret, points the Profile at
     * it and subscribes to the event bus; afterwards it unregisters, destroys the service and
     * stops the server.
     */
    @Rule
    public SipRig sip = new SipRig();

    @Test
    public void registersAndRegistersAgainOverTcpOnRestart() {
        // Starts the service with start id 1 and waits until a RegistrationUpdated is posted while
        // the status reads registered.
        sip.register();
        assertEquals("Registered", App.app.registrationStatus.getSipStatusMessage());
        assertTrue(sip.events.stream().anyMatch(e -> e instanceof SipEvents.RegistrationUpdated));
        // The server keeps each user's contact binding as a string; before FORCE_TCP is set it
        // names UDP.
        assertTrue(sip.server.bindings.get(SipRig.USER).contains("transport=udp"));
        NotificationManager notifications = (NotificationManager) App.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification text is polled with a bounded wait that idles the main looper, rather
        // than read once.
        SipRig.await("status notification", () -> {
            Notification n = shadowOf(notifications).getNotification(CommonNotificationsManager.ONGOING_NOTIF_ID);
            return n != null && "Registered".equals(String.valueOf(n.extras.get(Notification.EXTRA_TEXT)));
        });

        // commit() writes synchronously, so the flag is in place before the next start command is
        // handled.
        App.app.prefs.edit().putBoolean("FORCE_TCP", true).commit();
        // A second start command (start id 2) makes the service register again; String.valueOf
        // keeps the poll from failing while no binding is present.
        sip.service.startCommand(0, 2);
        SipRig.await("TCP binding", () -> String.valueOf(sip.server.bindings.get(SipRig.USER)).contains("transport=tcp"));
    }

    @Test
    public void wrongSecretIsRefused() {
        // The server holds a different secret for USER, so the registration is answered with 401
        // and no binding is stored.
        Profile.getInstance(App.app).setSecret("wrong");
        // startService rather than register, since register would wait for a registration that
        // never comes.
        sip.startService();
        SipRig.await("refusal", () -> App.app.registrationStatus.getSipStatusCode() == 401);
        assertFalse(sip.server.bindings.containsKey(SipRig.USER));
    }

    @Test
    public void sipOffOnMobileDataDoesNotRegister() {
        App.app.prefs.edit().putBoolean("sipOverMobile", false).commit();
        // The active network is mobile and connected, which together with sipOverMobile off is
        // expected to leave the status at code -3 and the server without bindings.
        shadowOf((ConnectivityManager) App.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0,
                        true, NetworkInfo.State.CONNECTED));
        sip.startService();
        SipRig.await("status -3", () -> App.app.registrationStatus.getSipStatusCode() == -3);
        assertTrue(sip.server.bindings.isEmpty());
    }

    @Test
    public void outgoingCallRejected() {
        // The dial plan maps a dialled number to the server's final response, so calls to 1002 are
        // declined with 603.
        sip.server.dialPlan.put("1002", 603);
        sip.register();
        // The call is requested over the event bus; the service posts CALLING and then
        // DISCONNECTED for it.
        sip.post(new Events.MakeCall("1002"));
        sip.next(SipCallSession.InvState.CALLING);
        SipCallSession ended = sip.next(SipCallSession.InvState.DISCONNECTED);
        assertEquals(603, ended.getLastStatusCode());
        // The ended session keeps the final status code and its reason phrase.
        assertEquals("Decline", ended.getLastStatusComment());
        assertTrue(SipService.getActiveCalls().isEmpty());
    }

    @Test
    public void incomingCallAnsweredOnItsScreen() throws Exception {
        sip.register();
        // The server makes 1001 call USER; the returned Peer exposes the caller side's state and
        // final code.
        SipServer.Peer caller = sip.server.call("1001", SipRig.USER);
        SipCallSession incoming = sip.next(SipCallSession.InvState.INCOMING);
        // INCOMING makes the app start IncomingCallActivity; incomingScreen builds the screen from
        // that started intent.
        ActivityController<IncomingCallActivity> screen = incomingScreen();
        assertTrue(ringing());

        // volume down silences the ringer, volume up brings it back
        screen.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertFalse(ringing());
        screen.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(ringing());

        // Answering on the screen must lead to CONFIRMED for the same call id and to the caller
        // side reaching "answered".
        screen.get().findViewById(R.id.activity_incoming_call_answer).performClick();
        assertEquals(incoming.getCallId(), sip.next(SipCallSession.InvState.CONFIRMED).getCallId());
        SipRig.await("answer", () -> caller.state.equals("answered"));
        assertFalse(ringing());

        // Hanging up the answered call from the server side leaves exactly one call_log row
        // flagged incoming.
        sip.server.hangup(caller);
        sip.next(SipCallSession.InvState.DISCONNECTED);
        assertEquals(1, callLogRows("1001", "cl_incoming"));
        screen.destroy();
    }

    @Test
    public void incomingCallMissed() throws Exception {
        // The missed count may carry over, so the test checks an increase of one rather than a
        // fixed value.
        int missedBefore = Profile.getInstance(App.app).getMissedCallCount();
        sip.register();
        SipServer.Peer caller = sip.server.call("1001", SipRig.USER);
        sip.next(SipCallSession.InvState.INCOMING);
        ActivityController<IncomingCallActivity> screen = incomingScreen();

        // Hanging up before the call is answered ends the session with 487 and makes the app post
        // MissedCall.
        sip.server.hangup(caller);
        assertEquals(487, sip.next(SipCallSession.InvState.DISCONNECTED).getLastStatusCode());
        SipRig.await("MissedCall", () -> sip.events.stream().anyMatch(e -> e instanceof SipEvents.MissedCall));
        // The screen finishes itself once the call it shows ends unanswered.
        assertTrue(screen.get().isFinishing());
        assertFalse(ringing());
        assertEquals(1, callLogRows("1001", "cl_missed"));
        assertEquals(missedBefore + 1, Profile.getInstance(App.app).getMissedCallCount());
        screen.destroy();
    }

    @Test
    public void incomingCallDeclinedOnItsScreen() throws Exception {
        sip.register();
        SipServer.Peer caller = sip.server.call("1001", SipRig.USER);
        sip.next(SipCallSession.InvState.INCOMING);
        ActivityController<IncomingCallActivity> screen = incomingScreen();

        // Rejecting on the screen ends the call with 603, which the caller side records as its
        // final code.
        screen.get().findViewById(R.id.activity_incoming_call_reject).performClick();
        assertEquals(603, sip.next(SipCallSession.InvState.DISCONNECTED).getLastStatusCode());
        SipRig.await("decline", () -> caller.finalCode == 603);
        assertFalse(ringing());
        // A declined call is logged as incoming, not as missed, and no MissedCall event is posted.
        assertEquals(1, callLogRows("1001", "cl_incoming"));
        assertEquals(0, callLogRows("1001", "cl_missed"));
        assertFalse(sip.events.stream().anyMatch(e -> e instanceof SipEvents.MissedCall));
        screen.destroy();
    }

    @Test
    public void callFromASecureUriIsShownAndLogged() {
        // The session is built directly, with no service or server, and carries a sips: remote
        // URI; the screen must set up from it and logging must store a row under number 1001.
        SipCallSession call = new SipCallSession(9, SipCallSession.InvState.INCOMING, "<sips:1001@127.0.0.1>", "1001",
                0, null, 0, 0, false);
        ActivityController<IncomingCallActivity> screen = Robolectric.buildActivity(IncomingCallActivity.class,
                IncomingCallActivity.showIncomingCall(App.app, call)).setup();
        CallLog.getInstance(App.app).logCallEvent(call, CallLogEntryExtra.TYPE_INCOMING);
        assertEquals(1, callLogRows("1001", "cl_incoming"));
        screen.destroy();
    }

    @Test
    public void secondIncomingCallTakesOverTheShownScreen() throws Exception {
        sip.register();
        SipServer.Peer first = sip.server.call("1001", SipRig.USER);
        sip.next(SipCallSession.InvState.INCOMING);
        SipServer.Peer second = sip.server.call("1002", SipRig.USER);
        SipCallSession incoming = sip.next(SipCallSession.InvState.INCOMING);
        // getNextStartedActivity hands out the most recently started intent first, so this takes
        // the second call's intent and incomingScreen then gets the first call's.
        Intent secondShown = shadowOf(App.app).getNextStartedActivity();
        // the first call's screen opens, then single top hands it the second call
        ActivityController<IncomingCallActivity> screen = incomingScreen();
        TextView caller = screen.get().findViewById(R.id.activity_incoming_call_caller);
        assertEquals("1001", caller.getText().toString());
        // Delivering the second call's intent to the open screen redraws the caller view with
        // 1002.
        screen.newIntent(secondShown);
        assertEquals("1002", caller.getText().toString());

        // Reject applies to the call the screen now shows, the second; the first keeps ringing
        // until the server hangs it up.
        screen.get().findViewById(R.id.activity_incoming_call_reject).performClick();
        assertEquals(incoming.getCallId(), sip.next(SipCallSession.InvState.DISCONNECTED).getCallId());
        SipRig.await("decline", () -> second.finalCode == 603);
        assertEquals("ringing", first.state);
        sip.server.hangup(first);
        sip.next(SipCallSession.InvState.DISCONNECTED);
        screen.destroy();
    }

    @Test
    public void sipProxySurvivesARestart() throws Exception {
        // The private constructor is reached by reflection so that a second, separate instance
        // reads back what the first saved, as a restarted app would.
        Constructor<Profile> start = Profile.class.getDeclaredConstructor(Context.class);
        start.setAccessible(true);
        start.newInstance(App.app).setSipProxy("sip.example").save();
        assertEquals("sip.example", start.newInstance(App.app).getSipDomainAddress());
    }

    /**
     * Fails at once when no activity was started or the started one is not IncomingCallActivity.
     */
    private ActivityController<IncomingCallActivity> incomingScreen() {
        Intent shown = shadowOf(App.app).getNextStartedActivity();
        assertNotNull(shown);
        assertEquals(IncomingCallActivity.class.getName(), shown.getComponent().getClassName());
        return Robolectric.buildActivity(IncomingCallActivity.class, shown).setup();
    }

    /**
     * Ringing is judged only by whether the vibrator shadow is vibrating.
     */
    private static boolean ringing() {
        return shadowOf((Vibrator) App.app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    /**
     * The flag is joined into the SQL as a column name, since columns can't be bound parameters;
     * callers pass cl_incoming or cl_missed, while the number is bound. COUNT(*) always yields one
     * row, so the count reads 0 when nothing matches, and try-with-resources closes the cursor.
     */
    private static int callLogRows(String number, String flag) {
        try (Cursor c = App.db.getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM call_log WHERE cl_number = ? AND " + flag + " = 1", new String[]{number})) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }
}
