/*
 * Checks three ways a signed-in session ends: sign out and quit, both reached from the drawer's
 * quit dialog, and a logout forced when the same account signs in on a second device. Each test
 * signs in with PbxRule and opens MainActivity. It then polls for the PBX service to stop or the
 * activity to finish before checking what was cleared, disabled or recorded.
 */
package com.zenvavan.communicatorgo.ui.main;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.zenvavan.communicatorgo.App;
import com.zenvavan.communicatorgo.PbxRule;
import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.pw.PwService;
import com.zenvavan.communicatorgo.pw.model.Extension;
import com.zenvavan.communicatorgo.pw.model.Profile;
import com.zenvavan.communicatorgo.receiver.OutgoingCallReceiver;
import com.zenvavan.communicatorgo.sip.events.SipEvents;
import com.zenvavan.communicatorgo.sip.service.SipService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign out and quit from the drawer and the forced logout when the user signs in on another device. */
@RunWith(RobolectricTestRunner.class)
public class SignOutTest {

    @Rule
    public final PbxRule pbx = new PbxRule();

    @Test
    public void signOutFromDrawer() {
        // startSignedIn returns the PwService it started, which is kept so the test can check that
        // it stops itself.
        PwService service = pbx.startSignedIn("alice@example.test");
        // the SIP service that the sign-in starts
        ServiceController<SipService> sip = Robolectric.buildService(SipService.class).create();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.view_main_drawer_quit).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.dialog_title_quit), shadowOf(dialog).getTitle().toString());
        // The neutral button is the sign-out choice; the positive button, used in the next test,
        // quits without signing out.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

        pbx.until("PBX service stopped", () -> shadowOf(service).isStoppedBySelf());
        // The sign-out results are only checked after the service has stopped itself.
        assertTrue(main.isFinishing());
        assertTrue(Profile.getInstance(App.app).isLoggedOut());
        // Signing out disables the receiver that takes over the phone app's outgoing calls, so
        // those calls are left to the system dialer again.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, App.app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(App.app, OutgoingCallReceiver.class)));
        // the next user starts without this one's directory
        assertNull(Extension.getByExtension(App.db.getReadableDatabase(), "102"));
        // The SIP service built above is destroyed here so it does not outlast this test.
        sip.destroy();
    }

    @Test
    public void quitDoesNotSignInAgain() {
        PwService service = pbx.startSignedIn("alice@example.test");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.view_main_drawer_quit).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        pbx.until("PBX service stopped", () -> shadowOf(service).isStoppedBySelf());
        // end is computed outside the lambda, so the poll below lasts about one second of
        // wall-clock time after the stop, which gives any restart time to be recorded.
        long end = System.currentTimeMillis() + 1000;
        pbx.until("a second", () -> System.currentTimeMillis() > end);
        // pbx.events holds the events the rule saw; a RestartStack among them would mean the quit
        // was followed by the stack starting again.
        assertFalse(pbx.events.stream().anyMatch(e -> e instanceof SipEvents.RestartStack));
    }

    @Test
    public void signInElsewhereLogsOut() throws Exception {
        pbx.startSignedIn("alice@example.test");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // try-with-resources closes the second device when the block ends, after the first
        // device's screen has closed.
        try (PbxRule.Device other = pbx.device()) {
            other.signIn("alice@example.test", "Alice-101", true);
            pbx.until("main screen closed", main::isFinishing);
        }
        NotificationManager notifications = (NotificationManager) App.app.getSystemService(Context.NOTIFICATION_SERVICE);
        String text = App.app.getString(R.string.notification_logged_on_other_device);
        // The logout must post a notification whose content text is the logged-on-other-device
        // string. String.valueOf turns a null text into "null", so a null text never matches.
        assertTrue(shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(n -> text.equals(String.valueOf(shadowOf(n).getContentText()))));
        // appQuit is read from the default shared preferences, is false when absent, and must have
        // been set by the forced logout.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(App.app).getBoolean("appQuit", false));
    }
}
