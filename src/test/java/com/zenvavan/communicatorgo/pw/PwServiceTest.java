package com.zenvavan.communicatorgo.pw;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenvavan.communicatorgo.App;
import com.zenvavan.communicatorgo.PbxRule;
import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.common.CommonNotificationsManager;
import com.zenvavan.communicatorgo.pw.model.Extension;
import com.zenvavan.communicatorgo.pw.model.PbxwareConfig;
import com.zenvavan.communicatorgo.pw.model.Profile;
import com.zenvavan.communicatorgo.pw.model.PwEvents;
import com.zenvavan.communicatorgo.sip.events.SipEvents;
import com.zenvavan.communicatorgo.sip.events.StopAllServicesEvent;
import com.zenvavan.communicatorgo.ui.wizard.ui.CountryAndPhoneFragment.PhoneNumber;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The PBX connection as the screens drive it: PwEvents posted on the bus to PwService, against the
 * PBX stand-in; what comes back is read from the bus, the database, the preferences and the
 * notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class PwServiceTest {

    private static final String ALICE = "alice@example.test";

    @Rule
    public final PbxRule pbx = new PbxRule();

    /**
     * Posts on the bus the rule created and subscribed to, so the posted request itself also lands
     * in pbx.events. await still works because it filters by the reply's type.
     */
    private static void post(Object event) {
        EventBus.getDefault().post(event);
    }

    @Test
    public void logsInToTypedServer() {
        // The profile is saved before the service starts; the Login request is posted afterwards,
        // once the created service can receive it.
        pbx.typedIn(ALICE).save();
        pbx.startPwService();
        post(new PwEvents.Login());

        assertTrue(pbx.await(PwConnection.LoginResponse.class).loginSuccessful);
        Profile profile = App.app.profile;
        assertEquals("101", profile.getExtension());
        assertEquals(pbx.pbx.ext("101").secret, profile.getSecret());
        assertEquals("*97", profile.getVoicemailNumber());
        assertTrue(App.app.registrationStatus.isPwRegistered());
    }

    @Test
    public void findsServerOfEmailDomainThroughSrv() {
        pbx.startPwService();
        Profile.getInstance(App.app).setEmail("ann@elsewhere.test").setPassword("x").setServerAddress("")
                .setServerPort(10005).save();
        post(new PwEvents.Login());
        assertFalse(pbx.await(PwEvents.DnsResolutionDone.class).success);

        pbx.typedIn(ALICE).setServerAddress("").setServerPort(10005).save();
        post(new PwEvents.Login());
        assertTrue(pbx.await(PwConnection.LoginResponse.class).loginSuccessful);
        assertEquals("localhost", App.app.profile.getServerAddress());
        assertEquals(pbx.pbx.port(), App.app.profile.getServerPort());
    }

    @Test
    public void refusesWrongPasswordUsersPastTheLicenceAndFailedConfiguration() throws Exception {
        // A wrong password gives error code -12 and leaves the PBX registration status code at 2.
        pbx.typedIn(ALICE).setPassword("wrong").save();
        pbx.startPwService();
        post(new PwEvents.Login());
        assertEquals(-12, pbx.await(PwConnection.LoginResponse.class).errorCode);
        assertEquals(2, App.app.registrationStatus.getPwStatusCode());

        // With one licence, Bob's device holds it for as long as the try block keeps his socket
        // open. Alice's attempt inside the block therefore gets a reply with error code 0 instead
        // of success.
        pbx.pbx.licensedUsers = 1;
        try (PbxRule.Device bob = pbx.device()) {
            assertEquals(1, bob.signIn("bob@example.test", "Bob-102", false).get("success").getAsInt());
            pbx.typedIn(ALICE).save();
            post(new PwEvents.Login());
            assertEquals(0, pbx.await(PwConnection.LoginResponse.class).errorCode);
        }

        pbx.pbx.licensedUsers = 10;
        pbx.pbx.configFails = true;
        post(new PwEvents.Login());
        assertEquals("Configuration not available", pbx.await(PwConnection.LoginResponse.class).message);
    }

    @Test
    public void takesOverFromOtherDeviceAfterDeviceInUse() throws Exception {
        // Registered on the same default bus so that it sees every LoginResponse. It must be
        // registered before the service starts, or the first reply would be missed.
        PostingThreads posted = new PostingThreads();
        EventBus.getDefault().register(posted);
        try (PbxRule.Device phone = pbx.device()) {
            // The phone is signed in first, so the app's later login finds the account in use on
            // another device.
            assertEquals(1, phone.signIn(ALICE, "Alice-101", false).get("success").getAsInt());
            pbx.signedIn(ALICE);
            pbx.startPwService();

            // await takes events in posting order: first the reply with error code 103, then the
            // successful login that followed it.
            assertEquals(103, pbx.await(PwConnection.LoginResponse.class).errorCode);
            assertTrue(pbx.await(PwConnection.LoginResponse.class).loginSuccessful);
            // Taking over sends the other device a logout user_event and then closes its
            // connection, which next() reports as null.
            JsonObject logout = phone.next();
            assertEquals("ue_logout_glocom_dev_req", logout.get("user_event").getAsString());
            assertNull(phone.next());
        }
        // Exactly two LoginResponses were posted, both on the test thread, which is the thread
        // running Robolectric's main looper.
        assertEquals(Collections.nCopies(2, Thread.currentThread()), posted.threads);
    }

    @Test
    public void changesPasswordOnFirstLogin() {
        // Carol's first login is answered with error code 105; the test then goes through the
        // password change.
        pbx.typedIn("carol@example.test").save();
        pbx.startPwService();
        post(new PwEvents.Login());
        assertEquals(105, pbx.await(PwConnection.LoginResponse.class).errorCode);

        // A wrong old password fails the login and leaves the profile's stored password as
        // Carol-103.
        post(new PwEvents.ChangePassword("Carol-3", "Carol-Nouveau-1"));
        pbx.await(PwEvents.LoginFailed.class);
        assertEquals("Carol-103", App.app.profile.getPassword());

        post(new PwEvents.ChangePassword("Carol-103", "Carol-Nouveau-1"));
        pbx.await(PwEvents.LoginSuccessful.class);
        assertTrue(pbx.await(PwConnection.LoginResponse.class).loginSuccessful);
        assertEquals("Carol-Nouveau-1", pbx.pbx.user("carol@example.test").password);
        assertEquals("103", App.app.profile.getExtension());

        // changed again once signed in, it signs in again on a new connection
        post(new PwEvents.ChangePassword("Carol-Nouveau-1", "Carol-Nouveau-2"));
        assertTrue(pbx.await(PwConnection.LoginResponse.class).loginSuccessful);
        // A later request answered without an error message shows that the new connection is
        // usable.
        post(new PwEvents.GetMobilePhones());
        assertNull(pbx.await(PwEvents.GotMobilePhones.class).errorMessage);
    }

    @Test
    public void letsGoOfBusAndNetworkWhenDestroyed() {
        // The service is built directly rather than through the rule, so destroying it here
        // touches only this instance.
        ServiceController<PwService> controller = Robolectric.buildService(PwService.class).create();
        PwService service = controller.get();
        controller.destroy();
        assertFalse(EventBus.getDefault().isRegistered(service));
        // Destroying the service must also unregister its connectivity receiver from the
        // application.
        assertFalse(shadowOf(App.app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION))
                .contains(service.networkBroadcastReceiver));
    }

    @Test
    public void savesExtensionsAndFollowsPresence() {
        // startSignedIn returns only after the directory has loaded, so the extensions are already
        // in the database.
        pbx.startSignedIn(ALICE);

        Extension bob = Extension.getByExtension(App.db.getReadableDatabase(), "102");
        assertEquals(Arrays.asList("Sales", "Support"), bob.getDepartments());
        assertEquals(Arrays.asList("+15550102", "+15550112"),
                Arrays.asList(bob.phoneNumbers.get(0).phoneNumber, bob.phoneNumbers.get(1).phoneNumber));
        // The stored department set holds "All" and "Uncategorized" besides the departments found
        // on extensions.
        assertTrue(App.app.prefs.getStringSet("deparments", null).containsAll(
                Arrays.asList("All", "Sales", "Support", "Uncategorized")));
        assertEquals("Alice Example", App.app.profile.getName());

        // The predicate skips hint events for other extensions that may arrive in between.
        pbx.pbx.setHint("102", 1);
        assertEquals(1, pbx.await(PwEvents.ExtensionHint.class, h -> h.extension.equals("102")).hint);
        assertEquals(1, hint("102"));

        // a change the app hears nothing of shows after the app comes back to the foreground
        synchronized (pbx.pbx) {
            pbx.pbx.ext("200").hint = 8;
        }
        pauseAndResumeEvents();
        // The condition is polled on the database, because no hint event is awaited for this
        // change.
        pbx.until("hint of 200", () -> hint("200") == 8);
    }

    @Test
    public void listsFetchesArchivesAndDeletesVoicemail() throws Exception {
        pbx.startSignedIn(ALICE);
        // Sign-in also fetches the voicemail list by itself, without a request from the test.
        PwEvents.VoicemailListFetched list = pbx.await(PwEvents.VoicemailListFetched.class);
        assertEquals(1, list.newVoicemailList.size());
        Map<String, Integer> folders = voicemailFolders();
        // Folder 0 holds new messages and folder 1 old ones: archiving msg0001 below moves it from
        // 0 to 1.
        assertEquals(Integer.valueOf(0), folders.get("msg0001.wav"));
        assertEquals(Integer.valueOf(1), folders.get("msg0002.wav"));
        assertEquals("1 new voicemail", notificationTitle(CommonNotificationsManager.VOICEMAIL_NOTIF_ID));

        post(new PwEvents.FetchVoicemailFile("msg0001.wav", "new"));
        pbx.await(PwEvents.VoicemailFile.class);
        assertArrayEquals(pbx.pbx.ext("101").voicemail.get("new").get(0).audio,
                Files.readAllBytes(new File(App.app.getFilesDir(), "voicemail/new/msg0001.wav").toPath()));

        post(new PwEvents.ArchiveVoicemail(Arrays.asList("msg0001.wav"), "new"));
        assertTrue(pbx.await(PwEvents.VoicemailArchive.class).success);
        // Archiving triggers a new list fetch; with no new messages left, the voicemail
        // notification is cancelled.
        assertTrue(pbx.await(PwEvents.VoicemailListFetched.class).newVoicemailList.isEmpty());
        assertEquals(Integer.valueOf(1), voicemailFolders().get("msg0001.wav"));
        assertNull(notificationTitle(CommonNotificationsManager.VOICEMAIL_NOTIF_ID));

        post(new PwEvents.DeleteVoicemail(Arrays.asList("msg0002.wav"), "old"));
        assertTrue(pbx.await(PwEvents.VoicemailDelete.class).success);
        pbx.await(PwEvents.VoicemailListFetched.class);
        // Deleting also triggers a fetch, after which the row is gone from the table.
        assertFalse(voicemailFolders().containsKey("msg0002.wav"));

        pbx.pbx.depositVoicemail("101", "Dave <104>", 1);
        assertEquals(1, pbx.await(PwEvents.VoicemailListFetched.class).newVoicemailList.size());
    }

    @Test
    public void getsAndSetsMobilePhones() throws Exception {
        pbx.startSignedIn(ALICE);
        post(new PwEvents.GetMobilePhones());
        List<PhoneNumber> phones = pbx.await(PwEvents.GotMobilePhones.class).phoneNumbers;
        assertEquals("+15550101", phones.get(0).phoneNumber);
        // reloadedProfile drops the Profile singleton and reads it again, so this checks what was
        // saved, not what is held in memory.
        PhoneNumber saved = PbxRule.reloadedProfile().getPhoneNumbers().get(0);
        assertEquals("+15550101", saved.phoneNumber);
        assertEquals("Mobile", saved.label);

        post(new PwEvents.SetPhoneNumbers(Arrays.asList(new PhoneNumber("+15550101", "Mobile"),
                new PhoneNumber("+15550177", "Work"))));
        assertTrue(pbx.await(PwEvents.SetPhoneNumbersResponse.class).success);
        pbx.await(PwEvents.PhoneNumbersChanged.class, e -> e.fromExtension.equals("101"));
        assertEquals("+15550177", pbx.pbx.ext("101").phones.get(1)[0]);

        // Bob changes his own numbers through a raw command. Each list entry maps a number to its
        // label.
        try (PbxRule.Device bob = pbx.device()) {
            bob.signIn("bob@example.test", "Bob-102", false);
            JsonObject set = new JsonObject();
            set.addProperty("action", "cmd_set_mobile_phones");
            JsonArray list = new JsonArray();
            JsonObject phone = new JsonObject();
            phone.addProperty("+15550188", "Desk");
            list.add(phone);
            set.add("phones", list);
            bob.send(set);
            // The app hears of Bob's change as an event from extension 102 and updates his row in
            // the database.
            pbx.await(PwEvents.PhoneNumbersChanged.class, e -> e.fromExtension.equals("102"));
        }
        assertEquals("+15550188",
                Extension.getByExtension(App.db.getReadableDatabase(), "102").phoneNumbers.get(0).phoneNumber);
    }

    @Test
    public void changesAvatar() throws Exception {
        pbx.startSignedIn(ALICE);
        File jpeg = new File(App.app.getFilesDir(), "cropped.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            // The 16×16 JPEG stands for the output of the crop step; it is passed as a file URI,
            // as the screen would.
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        post(new PwEvents.ChangeAvatar("file://" + jpeg.getPath()));

        assertTrue(pbx.await(PwEvents.AvatarChangeResponse.class).success);
        String avatar = pbx.pbx.ext("101").avatar;
        assertTrue(avatar.endsWith(".jpg"));
        assertEquals(avatar, Extension.getByExtension(App.db.getReadableDatabase(), "101").getAvatarFileName());

        // a file that is no picture decodes to nothing, as on a device
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File text = new File(App.app.getFilesDir(), "notes.txt");
        Files.write(text.toPath(), "not a picture".getBytes());
        post(new PwEvents.ChangeAvatar("file://" + text.getPath()));
        assertFalse(pbx.await(PwEvents.AvatarChangeResponse.class).success);
    }

    @Test
    public void placesCallback() {
        pbx.startSignedIn(ALICE);
        App.app.profile.setPhoneNumber("+15550101").setCountryCode("US").save();
        post(new PwEvents.InitiateCallback("+15550123"));
        pbx.await(PwEvents.CallbackSuccessful.class);
    }

    @Test
    public void reportsWhyCallbackFailed() {
        pbx.startSignedIn(ALICE);
        // A number that is not one of Alice's phones is refused with the not-authorised reason
        // from the app's resources.
        App.app.profile.setPhoneNumber("+15550999").setCountryCode("US").save();
        post(new PwEvents.InitiateCallback("+15550123"));
        assertEquals(App.app.getString(R.string.callback_not_authorized),
                pbx.await(PwEvents.CallbackFailed.class).callbackResponse.getReason());

        App.app.profile.setPhoneNumber("+15550101").save();
        // A destination that is no phone number gets the not-recognised reason instead.
        post(new PwEvents.InitiateCallback("next door"));
        assertEquals(App.app.getString(R.string.callback_destination_not_recognized),
                pbx.await(PwEvents.CallbackFailed.class).callbackResponse.getReason());
    }

    @Test
    public void blocksCallerIdAndForwardsCalls() {
        pbx.startSignedIn(ALICE);
        SharedPreferences prefs = App.app.prefs;

        post(new PwEvents.BlockCallerId(true));
        pbx.await(PwEvents.CallerIdSettingsUpdated.class);
        assertTrue(prefs.getBoolean("BLOCK_CALLER_ID", false));

        post(new PwEvents.SetCallForwardingEnabled(true));
        // Turning forwarding on without a number fails, and the preference stays off.
        assertFalse(pbx.await(PwEvents.CallForwardingSettingsUpdated.class).success);
        assertFalse(prefs.getBoolean("CALL_FORWARDING_ENABLED", false));

        post(new PwEvents.SetCallForwardingEnabled(true, "+15550999"));
        pbx.await(PwEvents.CallForwardingSettingsUpdated.class);
        assertTrue(prefs.getBoolean("CALL_FORWARDING_ENABLED", false));

        // the stored statuses are read again when the app comes back to the foreground
        prefs.edit().clear().commit();
        pauseAndResumeEvents();
        // The two awaits can come in either order, since each one searches the recorded events for
        // its own type.
        pbx.await(PwEvents.CallForwardingSettingsUpdated.class);
        pbx.await(PwEvents.CallerIdSettingsUpdated.class);
        // Both the number and the caller-id setting are restored from the PBX after the
        // preferences were cleared.
        assertEquals("+15550999", prefs.getString("CALL_FORWARDING_NUMBER", ""));
        assertTrue(prefs.getBoolean("BLOCK_CALLER_ID", false));
    }

    @Test
    public void readsSystemFeaturesAndEnhancedServices() {
        pbx.startSignedIn(ALICE);
        pbx.await(PwEvents.EnhancedServicesUpdated.class);
        PbxwareConfig config = PbxwareConfig.getInstance(App.app);
        // The system features arrive separately from the enhanced services, so the test polls the
        // config until they have been applied.
        pbx.until("system features", config::canBlockCallerId);
        assertTrue(config.callForwardCall());
        assertFalse(config.canFaxReport());
        assertTrue(config.isEnhancedServiceEnabled(PbxwareConfig.ES_CALLER_ID_BLOCKING));

        // Enabling only call forwarding switches caller-id blocking off in the next update.
        pbx.pbx.setEnhancedServices(PbxwareConfig.ES_CALL_FORWARDING);
        pbx.await(PwEvents.EnhancedServicesUpdated.class);
        assertFalse(config.isEnhancedServiceEnabled(PbxwareConfig.ES_CALLER_ID_BLOCKING));
        assertTrue(config.isEnhancedServiceEnabled(PbxwareConfig.ES_CALL_FORWARDING));
    }

    @Test
    public void signsOutWhenSignedInOnAnotherDevice() throws Exception {
        PwService service = pbx.startSignedIn(ALICE);
        try (PbxRule.Device phone = pbx.device()) {
            // Without force the phone is refused with 103. With force_login it takes the session
            // over from the app.
            assertEquals(103, phone.signIn(ALICE, "Alice-101", false).get("error_code").getAsInt());
            assertEquals(1, phone.signIn(ALICE, "Alice-101", true).get("success").getAsInt());

            pbx.await(StopAllServicesEvent.class);
            // The service must stop itself after StopAllServicesEvent; until polls its shadow
            // while running the looper.
            pbx.until("service stopped", () -> shadowOf(service).isStoppedBySelf());
        }
        assertTrue(App.app.prefs.getBoolean("appQuit", false));
        // After being signed out by another device, the app marks itself quit, has registration
        // status code -2, and shows the logged-on-elsewhere notification.
        assertEquals(-2, App.app.registrationStatus.getPwStatusCode());
        Notification n = shadowOf((NotificationManager) App.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(CommonNotificationsManager.LOGGED_ON_OTHER_DEVICE_NOTIF_ID);
        assertEquals(App.app.getString(R.string.notification_logged_on_other_device),
                n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void logsInAgainAfterServerDrop() throws Exception {
        pbx.startSignedIn(ALICE);
        pbx.pbx.drop("101");

        pbx.await(PwEvents.RegistrationUpdated.class);
        pbx.await(SipEvents.RestartStack.class);
        assertTrue(pbx.await(PwConnection.LoginResponse.class).loginSuccessful);
        assertTrue(App.app.registrationStatus.isPwRegistered());
    }

    /** Notes the thread each LoginResponse is posted on. */
    public static class PostingThreads {
        /**
         * Written from whichever thread posts the event, so a concurrent list is used.
         */
        final List<Thread> threads = new CopyOnWriteArrayList<>();

        /**
         * EventBus finds this handler by its onEvent name and calls it only for LoginResponse.
         */
        public void onEvent(PwConnection.LoginResponse response) {
            threads.add(Thread.currentThread());
        }
    }

    /** The app going to the background and coming back, as its activities report it. */
    private void pauseAndResumeEvents() {
        // The entry is added first so that removing it really empties the set, as it would when
        // the app goes to the background.
        App.app.foregroundActivities.add("Screen");
        App.app.foregroundActivities.remove("Screen");
        // idleFor moves the main looper's clock forward and runs the tasks that come due in that
        // time, not only those ready now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        App.app.foregroundActivities.add("Screen");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static int hint(String extension) {
        // Reads the presence hint stored in the extension's database row, not the last bus event.
        return Extension.getByExtension(App.db.getReadableDatabase(), extension).hint;
    }

    private static Map<String, Integer> voicemailFolders() {
        Map<String, Integer> folders = new HashMap<>();
        try (Cursor c = App.db.getReadableDatabase().rawQuery("SELECT vm_file_name, vm_folder FROM voicemail", null)) {
            while (c.moveToNext()) {
                // Maps each file name to its folder; a repeated name would keep the last row read.
                folders.put(c.getString(0), c.getInt(1));
            }
        }
        return folders;
    }

    private static String notificationTitle(int id) {
        Notification n = shadowOf((NotificationManager) App.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(id);
        // Null when no notification with this id is showing, as after the voicemail notification
        // is cancelled.
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE);
    }
}
