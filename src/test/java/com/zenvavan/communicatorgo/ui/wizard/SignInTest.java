/*
 * Tests sign-in and password reset through the wizard's login form against the server run by
 * PbxRule. Each test first calls wizard(), which checks the redirect from the main screen, builds
 * the wizard and keeps its ActivityController in controller so the test can pause, stop, resume or
 * recreate that same screen. fill types the form and presses Next, and assertSignedIn then checks
 * the hand-off to the main screen. The tests wait on asynchronous replies through pbx.until or
 * pbx.await rather than assuming they have already arrived. resetDialog finds the reset dialog in
 * the login fragment's child fragments, or opens it from the form if it is not there.
 */
package com.zenvavan.communicatorgo.ui.wizard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvavan.communicatorgo.App;
import com.zenvavan.communicatorgo.PbxRule;
import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.pw.PwConnection;
import com.zenvavan.communicatorgo.pw.PwService;
import com.zenvavan.communicatorgo.pw.model.Profile;
import com.zenvavan.communicatorgo.pw.model.PwEvents;
import com.zenvavan.communicatorgo.sip.service.SipService;
import com.zenvavan.communicatorgo.ui.main.MainActivity;
import com.zenvavan.communicatorgo.ui.settings.PasswordResetFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signing in through the wizard's login form against the PBX stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * JUnit makes a new test instance for each method, so each test gets its own rule object.
     */
    @Rule
    public final PbxRule pbx = new PbxRule(10005);
    /**
     * This is null until wizard() runs, and after controller.recreate() its get() returns the new
     * activity, not the one wizard() returned.
     */
    private ActivityController<WizardActivity> controller;

    /** A new user is sent from the main screen to the wizard, which starts the PBX service. */
    private WizardActivity wizard() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A user whose profile is not complete is expected to be sent straight on from the main
        // screen to the wizard.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(WizardActivity.class.getName(), next.getComponent().getClassName());
        controller = Robolectric.buildActivity(WizardActivity.class, next).setup();
        WizardActivity wizard = controller.get();
        // Robolectric only records startService intents, so the service is started by the rule on
        // the next line. Reading the intent here also removes it from the queue, which leaves the
        // SIP service as the next one in assertSignedIn.
        assertEquals(PwService.class.getName(), shadowOf(wizard).getNextStartedService().getComponent().getClassName());
        pbx.startPwService();
        return wizard;
    }

    private static void fill(WizardActivity wizard, String email, String password, String server) {
        // A null server leaves the advanced section closed and the server field as it was, so the
        // address must come from elsewhere or from an earlier fill.
        if (server != null) {
            wizard.findViewById(R.id.fragment_login_advanced).performClick();
            ((EditText) wizard.findViewById(R.id.fragment_login_serverAddress)).setText(server);
        }
        ((EditText) wizard.findViewById(R.id.fragment_login_email)).setText(email);
        ((EditText) wizard.findViewById(R.id.fragment_login_password)).setText(password);
        // Next sends the login, and the reply comes later, so callers wait before checking.
        wizard.findViewById(R.id.next_button).performClick();
    }

    /** On success the wizard starts the SIP service and hands on to the main screen, which stays. */
    private void assertSignedIn(WizardActivity wizard) {
        // The wizard finishes only after the server's reply has been handled, so the test waits
        // for that here.
        pbx.until("wizard finished", wizard::isFinishing);
        assertEquals(SipService.class.getName(), shadowOf(wizard).getNextStartedService().getComponent().getClassName());
        Intent main = shadowOf(wizard).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // This main screen is built from the wizard's intent, and it must not redirect again now
        // that the profile is complete.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertFalse("the main screen stays", activity.isFinishing());
        assertTrue(Profile.getInstance(App.app).isCompleted());
    }

    @Test
    public void signInWithTypedServer() {
        WizardActivity wizard = wizard();
        fill(wizard, "alice@example.test", "Alice-101", "localhost");
        assertSignedIn(wizard);
        // The extension saved in the profile comes from the server's login reply, not from the
        // form.
        assertEquals("101", Profile.getInstance(App.app).getExtension());
    }

    @Test
    public void signInByDnsSrv() {
        WizardActivity wizard = wizard();
        // The password is read from the server's own user record, and no server is typed, so the
        // address has to be found by DNS SRV lookup.
        fill(wizard, "bob@example.test", pbx.pbx.user("bob@example.test").password, null);
        assertSignedIn(wizard);
        assertEquals("localhost", Profile.getInstance(App.app).getServerAddress());
    }

    @Test
    public void signInAnsweredWhileAway() {
        WizardActivity wizard = wizard();
        fill(wizard, "alice@example.test", "Alice-101", "localhost");
        // The wizard is stopped before the reply is read, so the checks below show that sign-in
        // completes in the background.
        controller.pause().stop();
        pbx.await(PwConnection.LoginResponse.class);
        assertSignedIn(wizard);
    }

    @Test
    public void forcedPasswordChange() {
        WizardActivity wizard = wizard();
        fill(wizard, "carol@example.test", "Carol-103", "localhost");
        // For this user the server demands a new password, and the form for it shows up only after
        // the login reply.
        pbx.until("new password form", () -> wizard.findViewById(R.id.fragment_new_password) != null);
        ((EditText) wizard.findViewById(R.id.fragment_new_password)).setText("Str0ng-Passw0rd!x");
        ((EditText) wizard.findViewById(R.id.fragment_retype_password)).setText("Str0ng-Passw0rd!x");
        // The strength label is filled as the new password is typed.
        assertFalse(((TextView) wizard.findViewById(R.id.fragment_new_password_strength)).getText().toString().isEmpty());
        wizard.findViewById(R.id.next_button).performClick();
        assertSignedIn(wizard);
        // The server's record holds the new password, which shows the change was sent.
        assertEquals("Str0ng-Passw0rd!x", pbx.pbx.user("carol@example.test").password);
    }

    @Test
    public void passwordReset() {
        WizardActivity wizard = wizard();
        // the PBX's HTTPS is on the stand-in's own port, given with the typed server
        wizard.findViewById(R.id.fragment_login_advanced).performClick();
        ((EditText) wizard.findViewById(R.id.fragment_login_serverAddress)).setText("localhost:" + pbx.pbx.httpsPort());
        ((EditText) wizard.findViewById(R.id.fragment_login_email)).setText("bob@example.test");
        // The click starts the reset request, and the sent-link alert appears only once the server
        // has answered.
        resetDialog(wizard).getDialog().findViewById(R.id.fragment_password_reset_btn).performClick();
        String sent = wizard.getString(R.string.dialog_title_password_reset_link_sent);
        // The title is a CharSequence that may be null, so it goes through String.valueOf before
        // comparing.
        pbx.until("link sent", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && sent.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
    }

    @Test
    public void passwordResetGoesOnWhileAwayAndAfterTurning() {
        // the server is looked up while the user is away
        WizardActivity wizard = wizard();
        ((EditText) wizard.findViewById(R.id.fragment_login_email)).setText("bob@example.test");
        resetDialog(wizard).getDialog().findViewById(R.id.fragment_password_reset_btn).performClick();
        // The latest dialog at this point is the progress shown for the request, and it is kept so
        // it can be checked while the wizard is paused.
        Dialog progress = ShadowDialog.getLatestDialog();
        controller.pause();
        pbx.await(PwEvents.DnsResolutionDone.class);
        // The progress must close even though the wizard is paused.
        pbx.until("progress closed", () -> !progress.isShowing());
        controller.resume();

        // the stand-in's HTTPS answers once the screen has been turned
        Profile.getInstance(App.app).setServerAddress("localhost:" + pbx.pbx.httpsPort()).save();
        // Holding this object's monitor keeps any server code that synchronizes on it waiting, so
        // the click and the recreate both happen before that code runs.
        synchronized (pbx.pbx) {
            resetDialog(wizard).getDialog().findViewById(R.id.fragment_password_reset_btn).performClick();
            // recreate destroys and rebuilds the activity, as a rotation does, while the second
            // request is still in flight.
            controller.recreate();
        }
        // both requests answered (the first went to the looked-up server's default port)
        pbx.until("the answers", () -> ShadowLog.getLogsForTag("Crashlytics").stream()
                .filter(l -> l.msg.equals(PasswordResetFragment.TAG + " [D] onCompleted")).count() == 2);
        // The dialog is looked up in the rebuilt activity, and it must have survived the recreate.
        assertTrue(resetDialog(controller.get()).getDialog().isShowing());
    }

    /** The reset dialog, opened from the login form if it is not open yet. */
    private PasswordResetFragment resetDialog(WizardActivity wizard) {
        // The login form is whatever fragment sits in the wizard's content container, and the
        // reset dialog is one of its child fragments.
        Fragment login = wizard.getSupportFragmentManager().findFragmentById(R.id.activity_wizard_content);
        if (login.getChildFragmentManager().findFragmentByTag(PasswordResetFragment.TAG) == null) {
            wizard.findViewById(R.id.fragment_login_forgotPasswordBtn).performClick();
            // Showing the dialog fragment is not immediate, so the test waits until it can be
            // found by its tag.
            pbx.until("reset dialog", () -> login.getChildFragmentManager().findFragmentByTag(PasswordResetFragment.TAG) != null);
        }
        return (PasswordResetFragment) login.getChildFragmentManager().findFragmentByTag(PasswordResetFragment.TAG);
    }

    @Test
    public void wrongPasswordShowsDialog() {
        WizardActivity wizard = wizard();
        fill(wizard, "alice@example.test", "wrong", "localhost");
        // This waits for the server's reply itself, so the dialog below has already been shown.
        PwConnection.LoginResponse response = pbx.await(PwConnection.LoginResponse.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(-12, response.errorCode);
        // The dialog's message is whatever status text the app holds for the failed login.
        assertEquals(wizard.getString(R.string.couldnt_connect_to_server, "server"), shadowOf(dialog).getTitle().toString());
        assertEquals(App.app.registrationStatus.getPwStatusMessage(), shadowOf(dialog).getMessage().toString());
        assertFalse(wizard.isFinishing());
        // A failed login leaves the profile incomplete, so the wizard stays open.
        assertFalse(Profile.getInstance(App.app).isCompleted());
    }

    @Test
    public void emptyOrMalformedEmailIsRefused() {
        WizardActivity wizard = wizard();
        // An empty email keeps Next disabled, so this click does nothing.
        fill(wizard, "", "Alice-101", "localhost");
        assertFalse(wizard.findViewById(R.id.next_button).isEnabled());
        // The server field still holds localhost from the first fill, because a null server leaves
        // it untouched.
        fill(wizard, "alice.example.test", "Alice-101", null);
        assertEquals("Not valid email address", ((TextView) wizard.findViewById(R.id.fragment_login_email)).getError().toString());
        // Neither attempt reached the server, since no Login event was recorded.
        assertTrue(pbx.events.stream().noneMatch(e -> e instanceof PwEvents.Login));
        // Nothing was saved, because the profile email is still empty.
        assertEquals("", Profile.getInstance(App.app).getEmail());
    }
}
