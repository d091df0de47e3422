package com.zenvavan.communicatorgo.ui.phone.call;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.TextView;

import com.android.providers.contacts.ContactsProvider;
import com.zenvavan.communicatorgo.App;
import com.zenvavan.communicatorgo.PbxRule;
import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.pw.model.PwEvents;
import com.zenvavan.communicatorgo.ui.phone.PhoneActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A callback call through the PBX, asked for with a long press on the dialer's call button. */
@RunWith(RobolectricTestRunner.class)
public class CallbackScreensTest {
    @Rule
    public PbxRule pbx = new PbxRule();

    @Before
    public void signIn() {
        // the favorites page beside the dialer reads the phone's contacts
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        pbx.startSignedIn("alice@example.test");
    }

    @Test
    public void arrangedCallbackClosesTheScreen() {
        OngoingCallActivity screen = longPressCall("+15550101", "+15550123");
        pbx.await(PwEvents.CallbackSuccessful.class);
        pbx.until("screen closed", screen::isFinishing);
        assertEquals("Call arranged successfully. Please wait.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedCallbackShowsTheReasonUntilDismissed() {
        // a number that is not one of alice's phones
        OngoingCallActivity screen = longPressCall("+15550999", "+15550123");
        pbx.await(PwEvents.CallbackFailed.class);
        // the PBX took the request first; the refusal keeps the screen past the success wait
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertFalse(screen.isFinishing());
        AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(App.app.getString(R.string.callback_failed), shadowOf(failed).getTitle().toString());
        assertEquals(App.app.getString(R.string.callback_not_authorized),
                ((TextView) failed.findViewById(android.R.id.message)).getText().toString());
        failed.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
    }

    /** Dials the destination with this own phone in the profile; the call screen that asked the PBX. */
    private OngoingCallActivity longPressCall(String ownPhone, String destination) {
        App.app.profile.setPhoneNumber(ownPhone).setCountryCode("US").save();
        PhoneActivity phone = Robolectric.buildActivity(PhoneActivity.class).setup().get();
        ((EditText) phone.findViewById(R.id.fragment_dialer_number)).setText(destination);
        phone.findViewById(R.id.fragment_dialer_call).performLongClick();
        OngoingCallActivity screen;
        // the screen asks the PBX before it listens to the bus: the PBX answers once it listens
        synchronized (pbx.pbx) {
            screen = Robolectric.buildActivity(OngoingCallActivity.class,
                    shadowOf(phone).getNextStartedActivity()).setup().get();
        }
        // the PBX may have answered already: the first dialog shown
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals("Arranging callback, please wait...", shadowOf(progress).getMessage().toString());
        return screen;
    }
}
