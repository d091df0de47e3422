/*
 * Tests drive the call screens of the SIP client in Robolectric through their views and through
 * the headset media-button broadcast, against a registered account and a SIP server whose dial
 * plan maps each dialed number to the status code it answers with. Each test builds an activity
 * through its controller, clicks views and idles the main looper so posted work runs, then waits
 * for the next call session state with sip.next or polls a condition with SipRig.await. Screens
 * that place a call are built inside sip.holdingSip. signIn gives every test a completed US
 * profile, a 1001 entry answered with 200, and a registration; tearDown clears the Profile static
 * afterwards. The helpers confirmedCall, transferMenu and consultation walk the shared setup
 * steps, and each test destroys its controllers at the end.
 */
package com.zenvavan.communicatorgo.ui.phone.call;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.providers.contacts.ContactsProvider;
import com.zenvavan.communicatorgo.App;
import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.pw.model.Profile;
import com.zenvavan.communicatorgo.sip.SipRig;
import com.zenvavan.communicatorgo.sip.api.SipCallSession;
import com.zenvavan.communicatorgo.sip.events.SipEvents;
import com.zenvavan.communicatorgo.sip.service.HeadsetButtonReceiver;
import com.zenvavan.communicatorgo.sip.service.SipService;
import com.zenvavan.communicatorgo.ui.drawer.SimpleDrawerItem;
import com.zenvavan.communicatorgo.ui.phone.PhoneActivity;
import com.zenvavan.communicatorgo.ui.phone.call.transfer.CallTransferActivity;
import com.zenvavan.communicatorgo.ui.phone.call.transfer.SupervisedCallTransferActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import pbx.SipServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The call screen driven through its views, and the headset hook, with a
 * registered SIP service and the SIP server stand-in at the far end.
 */
@RunWith(RobolectricTestRunner.class)
public class InCallScreensTest {
    /**
     * Gives access to the server (dial plan, recorded calls and peers), to session states through
     * next, and to the event list that registrationUpdates counts.
     */
    @Rule
    public SipRig sip = new SipRig();

    /**
     * Runs before each test: a completed profile with country code US is saved before registering,
     * and 1001 is answered with 200 so confirmedCall reaches CONFIRMED.
     */
    @Before
    public void signIn() {
        // the favorites pages read the phone's contacts
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Profile.getInstance(App.app).setEmail("ann@example.com").setPassword("pw").setCompleted(true)
                .setCountryCode("US").save();
        // Maps a dialed number to the final status code the server answers with; confirmedCall
        // always dials 1001.
        sip.server.dialPlan.put("1001", 200);
        sip.register();
    }

    @After
    public void tearDown() {
        // Clears Profile's static PROFILE field so the profile saved in signIn does not carry over
        // into the next test.
        ReflectionHelpers.setStaticField(Profile.class, "PROFILE", null);
    }

    @Test
    public void dialedFromTheKeypadRingsAndIsHungUp() {
        // 1009 is answered with 180 only, so the call stays ringing and can be hung up before it
        // is answered.
        sip.server.dialPlan.put("1009", 180);
        PhoneActivity phone = Robolectric.buildActivity(PhoneActivity.class).setup().get();
        // Taps 1, 0, 0, 9 and then the call button, so the dialer dials 1009 and starts the call
        // screen; that intent is read back with getNextStartedActivity.
        for (int key : new int[]{R.id.dialer_1, R.id.dialer_0, R.id.dialer_0, R.id.dialer_9, R.id.fragment_dialer_call}) {
            phone.findViewById(key).performClick();
        }
        ActivityController<OngoingCallActivity> controller = sip.holdingSip(() ->
                Robolectric.buildActivity(OngoingCallActivity.class, shadowOf(phone).getNextStartedActivity()).setup());
        OngoingCallActivity screen = controller.get();

        // 180 puts the session in EARLY; the screen then shows RINGING... in the chronometer
        // field, which the next line polls for.
        sip.next(SipCallSession.InvState.EARLY);
        SipRig.await("ringing", () -> text(screen, R.id.fragment_call_chronometer).equals("RINGING..."));
        assertEquals("1009", text(screen, R.id.fragment_call_number));
        assertEquals("Call not secure", text(screen, R.id.fragment_call_secureMediaIndicator));
        assertTrue(screen.findViewById(R.id.fragment_call_hold).isEnabled());
        // no headset paired
        assertEquals(View.GONE, screen.findViewById(R.id.fragment_call_bluetooth).getVisibility());

        // The hang-up label changes at once; the 500 ms idle lets the queued hang-up run before
        // waiting for the disconnect.
        click(screen, R.id.fragment_call_hangup);
        assertEquals("Hanging up...", text(screen, R.id.fragment_call_hangup_label));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // Cancelling an unanswered call ends it with 487 (Request Terminated), both in the local
        // session and in the server's record of the call.
        assertEquals(487, sip.next(SipCallSession.InvState.DISCONNECTED).getLastStatusCode());
        SipRig.await("screen closed", screen::isFinishing);
        assertEquals(487, sip.server.calls.get(0).finalCode);
        // Once the screen has closed, SipService lists no active calls.
        assertTrue(SipService.getActiveCalls().isEmpty());
        controller.destroy();
    }

    @Test
    public void inCallControlsReachTheCallAndASecondHangUpRestartsTheStack() {
        // a paired hands-free set takes the call's audio
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // An enabled adapter with one bonded hands-free device, plus SCO allowed off-call, is what
        // makes the screen route audio to the headset and show the bluetooth button as selected.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice headset = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        // BluetoothClass has no public constructor, so it is built by reflection from the
        // AUDIO_VIDEO_HANDSFREE class value.
        shadowOf(headset).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE)));
        shadowOf(adapter).setBondedDevices(Collections.singleton(headset));
        AudioManager audio = (AudioManager) App.app.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).setIsBluetoothScoAvailableOffCall(true);

        ActivityController<OngoingCallActivity> controller = confirmedCall();
        OngoingCallActivity screen = controller.get();
        SipServer.Peer peer = sip.server.calls.get(0);
        // The drawer lists the ongoing call as a row holding its session; callRow finds it, and
        // that row is named after the dialed number and checked.
        ListView drawer = screen.findViewById(R.id.activity_modules_drawer_menu);
        int row = callRow(drawer);
        assertEquals("1001", ((SimpleDrawerItem) drawer.getItemAtPosition(row)).getName());
        assertTrue(drawer.isItemChecked(row));

        assertTrue(audio.isBluetoothScoOn());
        View bluetooth = screen.findViewById(R.id.fragment_call_bluetooth);
        assertEquals(View.VISIBLE, bluetooth.getVisibility());
        assertTrue(bluetooth.isSelected());
        // Tapping the selected bluetooth button turns SCO off.
        click(screen, R.id.fragment_call_bluetooth);
        assertFalse(audio.isBluetoothScoOn());

        // Hold and resume each take a tap, a 500 ms idle and a wait for the session's local-held
        // flag. The peer records the SDP direction of each offer: sendrecv first, sendonly while
        // held, then sendrecv again.
        click(screen, R.id.fragment_call_hold);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        sip.next("held", SipCallSession::isLocalHeld);
        click(screen, R.id.fragment_call_hold);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        sip.next("resumed", s -> !s.isLocalHeld());
        assertEquals(Arrays.asList("sendrecv", "sendonly", "sendrecv"), peer.directions);

        // Mute and speaker are applied on the AudioManager, checked after the idle.
        click(screen, R.id.fragment_call_mute);
        click(screen, R.id.fragment_call_speaker);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(audio.isMicrophoneMute());
        assertTrue(audio.isSpeakerphoneOn());

        // Keypad digits are echoed in the feedback field and sent as DTMF, which the peer collects
        // in order as "1*0#".
        click(screen, R.id.fragment_call_keypad);
        View keypad = screen.findViewById(R.id.fragment_call_keypadLayout);
        for (int key : new int[]{R.id.dialer_1, R.id.dialer_star, R.id.dialer_0, R.id.dialer_pound}) {
            keypad.findViewById(key).performClick();
        }
        assertEquals("1*0#", ((EditText) screen.findViewById(R.id.fragment_call_keypadFeedback)).getText().toString());
        SipRig.await("DTMF", () -> peer.dtmf.toString().equals("1*0#"));

        // the hang-up has not gone through 4 s later (the main looper's clock stands still): a
        // second tap restarts the stack
        click(screen, R.id.fragment_call_hangup);
        // Moving the first tap's timestamp back 4000 ms makes the second tap count as 4 s later
        // without advancing the clock.
        screen.hangupButtonPressed -= 4000;
        // Counts registration updates before the restart, so the wait below needs at least two new
        // ones after it.
        long updates = registrationUpdates();
        click(screen, R.id.fragment_call_hangup);
        sip.next(SipCallSession.InvState.DISCONNECTED);
        SipRig.await("screen closed", screen::isFinishing);
        SipRig.await("BYE", () -> peer.state.equals("ended"));
        // registering, then registered
        SipRig.await("registered again", () -> registrationUpdates() >= updates + 2 && App.app.registrationStatus.isSipRegistered());
        controller.destroy();
    }

    @Test
    public void screenOffNearTheFaceOnlyUntilTheCallEnds() throws Exception {
        // A supported proximity wake lock level and a proximity sensor are both set up before the
        // call, so the screen can take proximityWakeLock.
        shadowOf((PowerManager) App.app.getSystemService(Context.POWER_SERVICE))
                .setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
        SensorManager sensors = (SensorManager) App.app.getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(sensors).addSensor(proximity);
        ActivityController<OngoingCallActivity> controller = confirmedCall();
        // A reading of 0 from the proximity sensor is near, so the screen holds its proximity wake
        // lock.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{0f}).build());
        PowerManager.WakeLock lock = ReflectionHelpers.getField(controller.get(), "proximityWakeLock");
        assertTrue(lock.isHeld());

        // The far end hangs up; after the disconnect and the full pause, stop and destroy, the
        // lock must be released.
        sip.server.hangup(sip.server.calls.get(0));
        sip.next(SipCallSession.InvState.DISCONNECTED);
        SipRig.await("screen closed", controller.get()::isFinishing);
        controller.pause().stop().destroy();
        assertFalse(lock.isHeld());
    }

    @Test
    public void callInfoFromTheServiceAndVolumeLevelsKept() {
        ActivityController<OngoingCallActivity> controller = confirmedCall();
        OngoingCallActivity screen = controller.get();

        // The info dialog's rows arrive later, so the test polls until there are four. Row 1 is
        // the codec, equal to the first codec the peer recorded, row 2 the transport and row 3 the
        // last status.
        click(screen, R.id.fragment_call_info);
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Call info", shadowOf(info).getTitle().toString());
        ListView rows = (ListView) shadowOf(info).getView();
        SipRig.await("call info", () -> rows.getAdapter().getCount() == 4);
        // the SDP offer follows the codec priority, and the peer's choice is listed
        assertEquals(Arrays.stream(App.app.getCodecsByPriority()).map(c -> c.split("/")[0]).collect(Collectors.toList()),
                sip.server.calls.get(0).codecs.stream().map(c -> c.split("/")[0]).collect(Collectors.toList()));
        assertEquals("Codec", text(rows, 1, android.R.id.text1));
        assertEquals(sip.server.calls.get(0).codecs.get(0), text(rows, 1, android.R.id.text2));
        assertEquals("UDP", text(rows, 2, android.R.id.text2));
        assertEquals("200 OK", text(rows, 3, android.R.id.text2));
        info.dismiss();

        click(screen, R.id.fragment_call_audioSettings);
        SeekBar speaker = ShadowDialog.getLatestDialog().findViewById(R.id.fragment_call_volume_speaker);
        SeekBar mic = ShadowDialog.getLatestDialog().findViewById(R.id.fragment_call_volume_mic);
        // With no saved level, the speaker bar starts at half its maximum.
        assertEquals("unset levels read as unchanged", speaker.getMax() / 2, speaker.getProgress());
        // Levels 15 and 5, set and then dismissed, must come back when the dialog is reopened.
        speaker.setProgress(15);
        mic.setProgress(5);
        ShadowDialog.getLatestDialog().dismiss();
        click(screen, R.id.fragment_call_audioSettings);
        assertEquals(15, ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.fragment_call_volume_speaker)).getProgress());
        assertEquals(5, ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.fragment_call_volume_mic)).getProgress());
        ShadowDialog.getLatestDialog().dismiss();

        click(screen, R.id.fragment_call_hangup);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        sip.next(SipCallSession.InvState.DISCONNECTED);
        SipRig.await("screen closed", screen::isFinishing);
        // The server marks the call ended once its BYE arrives.
        SipRig.await("BYE", () -> sip.server.calls.get(0).state.equals("ended"));
        controller.destroy();
    }

    @Test
    public void blindTransferToAFavoriteThenToATypedNumber() throws InterruptedException {
        // a favorite extension that the PBX does not know
        ContentValues extension = new ContentValues();
        // Inserts extension 1999 and a favorites row naming it. With no dial plan entry for 1999,
        // the blind transfer to it comes back 404.
        extension.put("extension", 1999);
        extension.put("name", "Gone Away");
        extension.put("departments", "");
        extension.put("mobile_phones", "");
        App.db.getWritableDatabase().insert("extensions", null, extension);
        ContentValues favorite = new ContentValues();
        favorite.put("fav_extension", "1999");
        App.db.getWritableDatabase().insert("extensions_favorites", null, favorite);
        // The number typed below, 2125550100, is expected at the server as 0012125550100 (see the
        // referTo check), so that form is the one put in the dial plan.
        sip.server.dialPlan.put("0012125550100", 200);
        ActivityController<OngoingCallActivity> controller = confirmedCall();
        OngoingCallActivity screen = controller.get();
        SipServer.Peer peer = sip.server.calls.get(0);

        transferMenu(screen, R.id.popup_menu_blind, R.id.popup_menu_contact);
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(CallTransferActivity.class.getName(), pick.getComponent().getClassName());
        ActivityController<CallTransferActivity> transfer = Robolectric.buildActivity(CallTransferActivity.class, pick).setup();
        ListView favorites = transfer.get().findViewById(R.id.fragment_favorites_list_view);
        // The favorites list fills after setup, so the test polls for up to 500 tries of 10 ms
        // until at least two rows exist, because position 1 is clicked next.
        for (int tries = 0; tries < 500 && favorites.getCount() < 2; tries++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        shadowOf(favorites).performItemClick(1);
        ShadowLooper.idleMainLooper();
        assertTrue(transfer.get().isFinishing());
        // A refused transfer leaves the call CONFIRMED with last status 404, shows it as a toast,
        // and keeps the screen open.
        assertEquals(SipCallSession.InvState.CONFIRMED, sip.next("failed transfer", s -> s.getLastStatusCode() == 404).getCallState());
        assertEquals("NOT FOUND (404)", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        transfer.destroy();

        transferMenu(screen, R.id.popup_menu_blind, R.id.popup_menu_number);
        // The dialog is reached through its EditText's root view so its other views can be found.
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.fragment_transfer_to_number_et).getRootView();
        ((EditText) dialog.findViewById(R.id.fragment_transfer_to_number_et)).setText("2125550100");
        dialog.findViewById(R.id.fragment_transfer_to_ok).performClick();
        // An accepted blind transfer disconnects the local leg. The REFER target carries the typed
        // number with the 001 prefix the test expects, and the server then sends BYE.
        sip.next(SipCallSession.InvState.DISCONNECTED);
        SipRig.await("screen closed", screen::isFinishing);
        assertTrue(peer.referTo.startsWith("sip:0012125550100@"));
        SipRig.await("BYE", () -> peer.state.equals("ended"));
        controller.destroy();
    }

    @Test
    public void supervisedTransferCancelledThenFinished() {
        sip.server.dialPlan.put("1002", 200);
        ActivityController<OngoingCallActivity> controller = confirmedCall();
        OngoingCallActivity screen = controller.get();
        // Keeps the first call's id apart from the consultation call's id.
        int source = SipService.getActiveCalls().get(0).getCallId();

        // Starting the consultation puts the source call on hold. Cancelling finishes the
        // consultation screen, disconnects the consultation call and resumes the source.
        ActivityController<SupervisedCallTransferActivity> consult = consultation(screen, "1002");
        assertTrue(SipService.getActiveCalls().stream().anyMatch(s -> s.getCallId() == source && s.isLocalHeld()));
        click(consult.get(), R.id.view_call_cancel_supervised_transfer);
        assertTrue(consult.get().isFinishing());
        sip.next(SipCallSession.InvState.DISCONNECTED);
        sip.next("source resumed", s -> s.getCallId() == source && !s.isLocalHeld());
        consult.destroy();

        // Finishing changes the hang-up label, then both calls disconnect and both screens close.
        // The server was notified with 200, and the REFER carries a Replaces parameter.
        SupervisedCallTransferActivity finish = consultation(screen, "1002").get();
        click(finish, R.id.view_call_finish_supervised_transfer);
        assertEquals("Finishing transfer...", text(finish, R.id.fragment_call_hangup_label));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        sip.next(SipCallSession.InvState.DISCONNECTED);
        sip.next(SipCallSession.InvState.DISCONNECTED);
        SipRig.await("screens closed", () -> screen.isFinishing() && finish.isFinishing());
        assertEquals(200, sip.server.calls.get(0).notified);
        assertTrue(sip.server.calls.get(0).referTo.contains("Replaces="));
        controller.destroy();
    }

    @Test
    public void headsetHookAnswersOnTheIncomingScreenThenHangsUp() throws Exception {
        // The server calls the user from 1001; the app starts the incoming screen, which is built
        // from that intent.
        SipServer.Peer caller = sip.server.call("1001", SipRig.USER);
        sip.next(SipCallSession.InvState.INCOMING);
        ActivityController<IncomingCallActivity> incoming = Robolectric.buildActivity(IncomingCallActivity.class,
                shadowOf(App.app).getNextStartedActivity()).setup();

        // The hook broadcast leads the app to start an intent, delivered to the incoming screen as
        // a new intent. The screen finishes and opens the call screen, and the call is answered. A
        // second hook hangs up.
        headsetHook();
        // the system hands the intent to the screen on top
        incoming.newIntent(shadowOf(App.app).getNextStartedActivity());
        assertTrue(incoming.get().isFinishing());
        assertEquals(OngoingCallActivity.class.getName(),
                shadowOf(incoming.get()).getNextStartedActivity().getComponent().getClassName());
        sip.next(SipCallSession.InvState.CONFIRMED);
        SipRig.await("answered", () -> caller.state.equals("answered"));

        headsetHook();
        sip.next(SipCallSession.InvState.DISCONNECTED);
        SipRig.await("BYE", () -> caller.state.equals("ended"));
        incoming.destroy();
    }

    /**
     * Sends an ordered ACTION_MEDIA_BUTTON broadcast, addressed to HeadsetButtonReceiver, carrying
     * a HEADSETHOOK key-down, then idles so the receiver's work runs.
     */
    private static void headsetHook() {
        App.app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(App.app, HeadsetButtonReceiver.class)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)), null);
        ShadowLooper.idleMainLooper();
    }

    /** Opens the transfer menu and picks the kind of transfer, then the kind of target. */
    private static void transferMenu(OngoingCallActivity screen, int kind, int target) {
        // Each pass reads the latest popup again, because picking the kind of transfer opens a
        // second popup for the target.
        click(screen, R.id.fragment_call_transfer);
        for (int item : new int[]{kind, target}) {
            PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
            ShadowLooper.idleMainLooper();
        }
    }

    /** A supervised transfer to a typed number: the consultation call's screen, its call confirmed. */
    private ActivityController<SupervisedCallTransferActivity> consultation(OngoingCallActivity screen, String number) {
        // The started intent must be the supervised transfer screen. Its enabled hold button is
        // taken as the sign that the screen has the confirmed consultation call.
        transferMenu(screen, R.id.popup_menu_supervised, R.id.popup_menu_number);
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.fragment_transfer_to_number_et).getRootView();
        ((EditText) dialog.findViewById(R.id.fragment_transfer_to_number_et)).setText(number);
        dialog.findViewById(R.id.fragment_transfer_to_ok).performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(SupervisedCallTransferActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<SupervisedCallTransferActivity> consult =
                sip.holdingSip(() -> Robolectric.buildActivity(SupervisedCallTransferActivity.class, started).setup());
        sip.next(SipCallSession.InvState.CONFIRMED);
        SipRig.await("consultation", () -> consult.get().findViewById(R.id.fragment_call_hold).isEnabled());
        return consult;
    }

    /** The call screen of a call to 1001 as the dialer places it, once the call is confirmed. */
    private ActivityController<OngoingCallActivity> confirmedCall() {
        // Builds the screen from makeCall's intent for 1001, then waits for CONFIRMED and for the
        // screen's own session to report it.
        ActivityController<OngoingCallActivity> controller = sip.holdingSip(() -> Robolectric.buildActivity(
                OngoingCallActivity.class, OngoingCallActivity.makeCall(App.app, "1001", "")).setup());
        OngoingCallActivity screen = controller.get();
        sip.next(SipCallSession.InvState.CONFIRMED);
        SipRig.await("screen", () -> screen.callSession != null
                && screen.callSession.getCallState() == SipCallSession.InvState.CONFIRMED);
        return controller;
    }

    private long registrationUpdates() {
        // Counts RegistrationUpdated events in the rig's event list; registering and then
        // registered add one each.
        return sip.events.stream().filter(e -> e instanceof SipEvents.RegistrationUpdated).count();
    }

    /**
     * Returns the first row holding a call session, and fails the test if no row does.
     */
    private static int callRow(ListView drawer) {
        for (int i = 0; i < drawer.getCount(); i++) {
            Object item = drawer.getItemAtPosition(i);
            if (item instanceof SimpleDrawerItem && ((SimpleDrawerItem) item).getCallSession() != null) {
                return i;
            }
        }
        throw new AssertionError("no call row in the drawer");
    }

    /**
     * Clicks, then idles the main looper so handlers posted by the click run before any assertion.
     */
    private static void click(android.app.Activity screen, int id) {
        screen.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String text(ListView rows, int position, int id) {
        // Builds the row's view from the adapter with no view to reuse, and reads one of its
        // TextViews.
        return ((TextView) rows.getAdapter().getView(position, null, rows).findViewById(id)).getText().toString();
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
