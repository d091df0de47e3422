/*
 * Checks two ways the app takes calls from the system: as the handler for ACTION_CALL tel:
 * intents, and through OutgoingCallReceiver's part in the NEW_OUTGOING_CALL ordered broadcast. The
 * test enables both components first, and both hand the number to OngoingCallActivity with the
 * make-call action. outgoingCall sends the broadcast the way the phone app does and returns the
 * result data left after every receiver, which shows whether the phone app would still dial.
 */
package com.zenvavan.communicatorgo.ui.phone.call;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.zenvavan.communicatorgo.App;
import com.zenvavan.communicatorgo.pw.model.Profile;
import com.zenvavan.communicatorgo.receiver.OutgoingCallReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;



import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app as the system dialer. */
@RunWith(RobolectricTestRunner.class)
public class CallScreensTest {

    @After
    public void tearDown() {
        // Clears the cached Profile so the country code set by the test does not reach later
        // tests.
        ReflectionHelpers.setStaticField(Profile.class, "PROFILE", null);
    }

    @Test
    public void telCallIntentPlacesTheCallThroughTheCallScreen() {
        // as the dialer integration setting turns it on
        App.app.getPackageManager().setComponentEnabledSetting(new ComponentName(App.app, ExternalCallIntentHandlerActivity.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        // The number is percent-encoded in the URI, and the handler must pass it on decoded as "+1
        // 555 0100".
        Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:+1%20555%200100"));
        // resolveActivity confirms that the enabled handler is the activity chosen for this
        // intent.
        assertEquals(ExternalCallIntentHandlerActivity.class.getName(),
                App.app.getPackageManager().resolveActivity(call, 0).activityInfo.name);

        ExternalCallIntentHandlerActivity handler = Robolectric.buildActivity(ExternalCallIntentHandlerActivity.class, call).setup().get();
        Intent placed = shadowOf(handler).getNextStartedActivity();
        assertEquals(OngoingCallActivity.class.getName(), placed.getComponent().getClassName());
        assertEquals("ACTION_MAKE_CALL", placed.getAction());
        assertEquals("+1 555 0100", placed.getStringExtra(OngoingCallActivity.EXTRA_CALLEE));
        // The handler only forwards the call and then finishes.
        assertTrue(handler.isFinishing());

        // a call from the phone app is taken over, an emergency call is left to it
        App.app.getPackageManager().setComponentEnabledSetting(new ComponentName(App.app, OutgoingCallReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        Profile.getInstance(App.app).setCountryCode("US");
        // A null result means the receiver cleared the number so the phone app dials nothing, and
        // the app starts its own call screen instead.
        assertEquals(null, outgoingCall("0612345678"));
        placed = shadowOf(App.app).getNextStartedActivity();
        assertEquals(OngoingCallActivity.class.getName(), placed.getComponent().getClassName());
        assertEquals("0612345678", placed.getStringExtra(OngoingCallActivity.EXTRA_CALLEE));
        // 911 comes back unchanged and is left to the phone app; no call screen is started for it.
        assertEquals("911", outgoingCall("911"));
        assertEquals(null, shadowOf(App.app).getNextStartedActivity());
    }

    /** Sends the phone app's ordered broadcast for a call; returns the number it is left to dial. */
    private static String outgoingCall(String number) {
        // The default marks a broadcast whose final receiver never ran, so a missed delivery fails
        // the assert instead of passing as null.
        final String[] result = {"not delivered"};
        App.app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number),
                null, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // As the ordered broadcast's final receiver, this sees the result data
                        // left after every other receiver, starting from the number passed as
                        // initial data.
                        result[0] = getResultData();
                    }
                }, null, Activity.RESULT_OK, number, null);
        // Draining the main looper delivers the broadcast and its final receiver before the result
        // is read.
        ShadowLooper.idleMainLooper();
        return result[0];
    }
}
