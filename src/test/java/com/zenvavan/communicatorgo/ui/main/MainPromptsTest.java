/*
 * Exercises the dialogs MainActivity shows when it starts, plus what its resume path reads or
 * sends. run restarts the activity and checks the exact titles of the dialogs shown. click answers
 * the latest dialog and drains the main looper. frames advances the clock in 16 ms steps while
 * driving the drawer's animation. The first test depends on the order of its starts, since each
 * answer is remembered for the next one; the others watch the profile and the LAST_REPORT_TIME
 * preference.
 */
package com.zenvavan.communicatorgo.ui.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.telephony.TelephonyManager;
import android.view.Gravity;

import com.zenvavan.communicatorgo.App;
import com.zenvavan.communicatorgo.PbxRule;
import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.pw.model.Profile;
import com.zenvavan.communicatorgo.ui.settings.CountryAndPhoneActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity's own prompts, the SIM's number taken into the profile and the usage report. */
@RunWith(RobolectricTestRunner.class)
public class MainPromptsTest {

    @Rule
    public final PbxRule pbx = new PbxRule();

    @Test
    public void drawerPeekCallbackTipAndDozePrompt() {
        pbx.signedIn("alice@example.test");
        String doze = App.app.getString(R.string.battery_optimizations);
        String tip = App.app.getString(R.string.callback_tip);

        // first run: the Doze prompt opens the battery settings, the drawer peeks once
        MainActivity main = run(doze);
        click(DialogInterface.BUTTON_POSITIVE);
        // The positive button is expected to open the system battery optimization settings, which
        // is read back from the recorded intent's action.
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        DrawerLayout drawer = main.findViewById(R.id.activity_modules_drawer_layout);
        // 1400 ms is 88 steps of 16 ms (t = 0 to 1392) and brings the drawer fully open. The next
        // 1200 ms, 75 steps, must close it again, so the peek opens and closes on its own.
        frames(drawer, 1400);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        frames(drawer, 1200);
        assertFalse(drawer.isDrawerVisible(Gravity.START));

        // second run: no peek; "ask no more" sticks
        drawer = run(doze).findViewById(R.id.activity_modules_drawer_layout);
        // The negative button is the "ask no more" answer; the third run relies on it having been
        // stored.
        click(DialogInterface.BUTTON_NEGATIVE);
        frames(drawer, 2600);
        assertFalse(drawer.isDrawerVisible(Gravity.START));

        // third run without a phone number: the callback tip, which leads to the number's settings
        main = run(tip);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(CountryAndPhoneActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // A fourth start with no titles asserts that no dialog appears once both prompts have been
        // answered.
        run();
    }

    @Test
    public void simNumberAndCountryTakenIntoProfile() {
        pbx.signedIn("alice@example.test");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TelephonyManager sim = (TelephonyManager) App.app.getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM values are set after the first start, so only the pause and resume that follow
        // can have taken them into the profile.
        shadowOf(sim).setLine1Number("+12025550123");
        shadowOf(sim).setSimCountryIso("us");
        main.pause().resume();
        Profile profile = Profile.getInstance(App.app);
        assertEquals("+12025550123", profile.getPhoneNumber());
        // The SIM reports "us"; the profile is expected to hold it upper-cased.
        assertEquals("US", profile.getCountryCode());
    }

    @Test
    public void usageReportAtMostOnceIn23Hours() {
        SharedPreferences prefs = App.app.prefs;
        pbx.startSignedIn("alice@example.test");
        // A stored 0 is the default and means no report yet; the poll waits for the sign-in's
        // report to stamp the time.
        pbx.until("report at sign-in", () -> prefs.getLong("LAST_REPORT_TIME", 0) > 0);
        long sent = prefs.getLong("LAST_REPORT_TIME", 0);

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Opening the main screen right after that report must not send another one.
        assertEquals(sent, prefs.getLong("LAST_REPORT_TIME", 0));

        // 24 * 3600 * 1000 = 86,400,000 ms, one day back, which is longer than the 23 hours in the
        // test's name.
        long dayBefore = sent - 24 * 3600 * 1000L;
        // commit writes synchronously, so the resume below reads the back-dated value.
        prefs.edit().putLong("LAST_REPORT_TIME", dayBefore).commit();
        main.pause().resume();
        // A new report restamps the time from the current clock, which is at or after the first
        // stamp.
        assertTrue(prefs.getLong("LAST_REPORT_TIME", 0) >= sent);
    }

    /** Starts MainActivity again; the titles of the dialogs it shows are these. */
    private static MainActivity run(String... titles) {
        // Clears the dialogs recorded by earlier starts, so only this start's dialogs are
        // compared.
        ShadowDialog.reset();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> shown = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Every shown dialog is cast to AlertDialog, and shown keeps the order in which they
            // appeared.
            shown.add(shadowOf((AlertDialog) d).getTitle().toString());
        }
        assertEquals(List.of(titles), shown);
        return main;
    }

    private static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Draining the main looper lets work posted by the button handler, such as starting an
        // activity, finish before the caller's asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the clock for this long, frame by frame, the drawer sliding as each drawn frame would move it. */
    private static void frames(DrawerLayout drawer, long ms) {
        for (long t = 0; t < ms; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // computeScroll steps the drawer's settling animation, as a drawn frame would, so the
            // drawer moves by the time just advanced.
            drawer.computeScroll();
        }
    }
}
