/*
 * Checks how MainActivity, its dialogs and its error banner react when PBX sign-in is refused or
 * SIP cannot register, using PbxRule for the PBX side and SipRig for SIP. A test changes the PBX's
 * state (licence count, a password, the minimum client build, config), opens MainActivity, starts
 * the PBX service and waits for the refusing LoginResponse with the expected error code through
 * refusedOnMain. It then clicks dialog or banner buttons and checks the registration status,
 * preferences, whether the activity finishes and which activity starts next.
 */
package com.zenvavan.communicatorgo.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zenvavan.communicatorgo.App;
import com.zenvavan.communicatorgo.PbxRule;
import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.pw.PwConnection;
import com.zenvavan.communicatorgo.pw.model.Profile;
import com.zenvavan.communicatorgo.pw.model.PwEvents;
import com.zenvavan.communicatorgo.sip.SipRig;
import com.zenvavan.communicatorgo.sip.events.StopAllServicesEvent;
import com.zenvavan.communicatorgo.sip.events.SipEvents;
import com.zenvavan.communicatorgo.ui.main.MainActivity;
import com.zenvavan.communicatorgo.ui.wizard.WizardActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

import de.greenrobot.event.EventBus;
import pbx.PbxServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Recovering from connection and credential errors on the screens, against the PBX and SIP stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionDialogsTest {
    private static final String ALICE = "alice@example.test";

    private final PbxRule pbx = new PbxRule();
    private final SipRig sip = new SipRig();
    /**
     * The chain runs PbxRule's setup before SipRig's and tears them down in reverse order.
     */
    @Rule
    public final RuleChain rules = RuleChain.outerRule(pbx).around(sip);

    @Test
    public void licenceFullIsShownAndBannerRetryLogsInOnceFreed() {
        // With no licensed users left, the sign-in is refused with error code 0 and the licence
        // message.
        synchronized (pbx.pbx) {
            pbx.pbx.licensedUsers = 0;
        }
        pbx.signedIn(ALICE);
        MainActivity main = refusedOnMain(0);
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.login_error), shadowOf(refused).getTitle().toString());
        assertEquals("License permits only 0 signed-in users", shadowOf(refused).getMessage().toString());
        // The neutral button only closes the dialog, which leaves the banner with its retry
        // action.
        refused.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

        ViewGroup banner = main.findViewById(R.id.activity_glocom_notifArea);
        assertEquals(main.getString(R.string.couldnt_connect_to_server, "server"),
                text(banner, R.id.view_error_with_message_message));
        // The banner action shows the refusal again; its positive button retries the login.
        banner.findViewById(R.id.view_error_with_message_action).performClick();
        AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("License permits only 0 signed-in users", shadowOf(details).getMessage().toString());
        // Licences are raised before the retry so that it succeeds, which removes the banner
        // action and hides the progress dialog.
        synchronized (pbx.pbx) {
            pbx.pbx.licensedUsers = 10;
        }
        details.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertTrue(pbx.await(PwConnection.LoginResponse.class).loginSuccessful);
        assertTrue(App.app.registrationStatus.isPwRegistered());
        assertNull(banner.findViewById(R.id.view_error_with_message_action));
        // The progress dialog is a ModuleActivity field, hence the cast.
        assertFalse(((ModuleActivity) main).connectingProgressDialog.isShowing());
    }

    @Test
    public void wrongPasswordOffersNewCredentials() {
        pbx.signedIn(ALICE);
        // The password changes on the PBX after sign-in, so the stored credentials are refused
        // with -12.
        synchronized (pbx.pbx) {
            pbx.pbx.user(ALICE).password = "Changed-101";
        }
        MainActivity main = refusedOnMain(-12);
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Incorrect username or password.", shadowOf(refused).getMessage().toString());
        // Asking for new credentials stops all services, finishes MainActivity and logs the
        // profile out.
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        pbx.await(StopAllServicesEvent.class);
        assertTrue(main.isFinishing());
        assertTrue(Profile.getInstance(App.app).isLoggedOut());
        // The main looper is advanced 500 ms before the wizard's intent is expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(WizardActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void incompatibleVersionAndChangedCredentialsEndTheApp() {
        synchronized (pbx.pbx) {
            // Raising the minimum client build makes the PBX refuse with -13 and a "not
            // compatible" message.
            pbx.pbx.minClientBuild = 1000;
        }
        pbx.signedIn(ALICE);
        MainActivity main = refusedOnMain(-13);
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(refused).getMessage().toString().contains("not compatible"));
        // The neutral button ends the app: MainActivity finishes and appQuit is stored.
        refused.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
        assertTrue(App.app.prefs.getBoolean("appQuit", false));

        // started again; the PBX service reports that the credentials no longer work
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The failure is posted straight to the event bus, with no PBX round trip.
        EventBus.getDefault().post(new PwEvents.LoginFailed("sys_info failed"));
        AlertDialog changed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your credentials have changed. Open settings?", shadowOf(changed).getMessage().toString());
        // Only the negative button is usable; it logs out and finishes the activity.
        assertEquals(View.GONE, changed.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        changed.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(again.isFinishing());
        assertTrue(Profile.getInstance(App.app).isLoggedOut());
    }

    @Test
    public void sipBannerAllowsSipOnMobileAndRegisters() {
        // The PBX config points SIP at the local server, and the SIP account name is built as
        // tenant, extension and "+android", the same pattern as SipRig.USER.
        pbx.pbx.config.put("glocom_sip_proxy", "127.0.0.1");
        pbx.pbx.config.put("sip_port", String.valueOf(sip.server.port));
        PbxServer.Ext alice = pbx.pbx.user(ALICE);
        sip.server.secrets.put(alice.tenant + alice.extension + "+android", alice.secret);
        // SIP over mobile is off and the active network is mobile, so registration stops with
        // status -3 and the banner reports it.
        App.app.prefs.edit().putBoolean("sipOverMobile", false).commit();
        shadowOf((ConnectivityManager) App.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0,
                        true, NetworkInfo.State.CONNECTED));
        pbx.startSignedIn(ALICE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        sip.startService();
        ViewGroup banner = main.findViewById(R.id.activity_glocom_notifArea);
        // the status is set before the event that redraws the banner is posted
        SipRig.await("SIP off on mobile", () -> App.app.registrationStatus.getSipStatusCode() == -3
                && banner.findViewById(R.id.view_error_with_message_message) != null);
        assertEquals(main.getString(R.string.softphone_not_registered), text(banner, R.id.view_error_with_message_message));
        banner.findViewById(R.id.view_error_with_message_action).performClick();
        AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
        CheckBox allow = details.findViewById(R.id.view_sip_status_enable);
        // Ticking the box stores sipOverMobile at once.
        allow.performClick();
        assertTrue(App.app.prefs.getBoolean("sipOverMobile", false));
        details.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

        // the PBX service starts the SIP service again, which the system delivers
        pbx.await(SipEvents.RestartStack.class);
        // Robolectric does not run service starts by itself, so once RestartStack is seen the test
        // delivers the start command with start id 2.
        sip.service.startCommand(0, 2);
        SipRig.await("registration", () -> sip.registeredAtLastUpdate);
        assertNull(banner.findViewById(R.id.view_error_with_message_action));
    }

    @Test
    public void noNetworkBannerWaits() {
        pbx.signedIn(ALICE);
        // No active network at all leaves the banner with a single waiting view.
        shadowOf((ConnectivityManager) App.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup banner = main.findViewById(R.id.activity_glocom_notifArea);
        assertEquals(1, banner.getChildCount());
        assertNotNull(banner.findViewById(R.id.view_waiting_message));
    }

    /** MainActivity, open while the PBX service signs in and is refused with this error code. */
    private MainActivity refusedOnMain(int errorCode) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        pbx.startPwService();
        // Other LoginResponses are skipped until one carries the given error code.
        pbx.await(PwConnection.LoginResponse.class, r -> r.errorCode == errorCode);
        return main;
    }

    /**
     * Reads a TextView's text by id under the given root.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
