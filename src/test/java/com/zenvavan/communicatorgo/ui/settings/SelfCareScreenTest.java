/*
 * Checks the self-care page against the PBX run by PbxRule. Its caller ID blocking and call
 * forwarding preferences are enabled or disabled by the enhanced services the server reports.
 * Changes made on the page must reach the server's extension 101 and the shared preferences. Tests
 * change the services on the server and await EnhancedServicesUpdated. They then reopen the page
 * through openSelfCare, which reuses SettingsScreensTest's helpers and waits until the page
 * unlocks one of its categories.
 */
package com.zenvavan.communicatorgo.ui.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.widget.TextView;

import com.zenvavan.communicatorgo.App;
import com.zenvavan.communicatorgo.PbxRule;
import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.pw.model.PbxwareConfig;
import com.zenvavan.communicatorgo.pw.model.PwEvents;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The self-care screen against the PBX stand-in: caller ID blocking and call forwarding. */
@RunWith(RobolectricTestRunner.class)
public class SelfCareScreenTest {

    @Rule
    public final PbxRule pbx = new PbxRule();

    @Test
    public void blocksCallerIdForTheNextCallWhereTheServiceIsEnabled() {
        // The first services update and the system features that allow caller ID blocking are
        // awaited first. A disabled blocking row after that then comes only from the enhanced
        // services list.
        pbx.startSignedIn("alice@example.test");
        pbx.await(PwEvents.EnhancedServicesUpdated.class);
        pbx.until("system features", PbxwareConfig.getInstance(App.app)::canBlockCallerId);
        // Only call forwarding is left enabled on the server, and the app must receive that update
        // before the page opens.
        pbx.pbx.setEnhancedServices(PbxwareConfig.ES_CALL_FORWARDING);
        pbx.await(PwEvents.EnhancedServicesUpdated.class);
        PreferenceFragment page = openSelfCare();
        // With blocking missing from the services, the page opens a dialog with the not-enabled
        // message, disables blocking and keeps forwarding enabled.
        assertEquals(App.app.getString(R.string.caller_id_blocking_es_not_enabled), dialogMessage());
        assertFalse(page.findPreference("BLOCK_CALLER_ID").isEnabled());
        assertTrue(page.findPreference("CALL_FORWARDING_ENABLED").isEnabled());

        // Both services are enabled and the page is opened again so it reads the new list.
        pbx.pbx.setEnhancedServices(PbxwareConfig.ES_CALL_FORWARDING, PbxwareConfig.ES_CALLER_ID_BLOCKING);
        pbx.await(PwEvents.EnhancedServicesUpdated.class);
        page = openSelfCare();
        assertTrue(page.findPreference("BLOCK_CALLER_ID").isEnabled());
        // A dialog shows while the next-call request runs and must be gone once
        // CallerIdSettingsUpdated arrives. Only the next-call flag is set on the server; the
        // permanent blocking flag stays off.
        SettingsScreensTest.click(page, "BLOCK_CALLER_ID_FOR_NEXT_CALL");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        pbx.await(PwEvents.CallerIdSettingsUpdated.class);
        assertTrue(pbx.pbx.ext("101").blockNextCall);
        assertFalse(pbx.pbx.ext("101").blockCallerId);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void forwardsCallsToTheNumberTypedAndStops() {
        pbx.startSignedIn("alice@example.test");
        // No services change here, so the services set at sign-in must already enable call
        // forwarding.
        pbx.until("system features", PbxwareConfig.getInstance(App.app)::canBlockCallerId);
        PreferenceFragment page = openSelfCare();
        assertTrue(page.findPreference("CALL_FORWARDING_ENABLED").isEnabled());

        EditTextPreference number = (EditTextPreference) page.findPreference("CALL_FORWARDING_NUMBER");
        // Tapping the row opens the EditTextPreference dialog. The number is typed into its
        // EditText and confirmed with the positive button, as a user would.
        SettingsScreensTest.click(page, "CALL_FORWARDING_NUMBER");
        number.getEditText().setText("+15550999");
        ((AlertDialog) number.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pbx.await(PwEvents.CallForwardingSettingsUpdated.class);
        // After the update the summary shows the number, the server holds it as the first forward
        // number with forwarding on, and the local flag is on too.
        assertEquals("+15550999", number.getSummary());
        assertEquals("+15550999", pbx.pbx.ext("101").forwardNumbers.get(0));
        assertTrue(pbx.pbx.ext("101").forwarding);
        assertTrue(App.app.prefs.getBoolean("CALL_FORWARDING_ENABLED", false));

        // On a fresh page, tapping the forwarding checkbox turns forwarding off both on the server
        // and in the preferences.
        page = openSelfCare();
        SettingsScreensTest.click(page, "CALL_FORWARDING_ENABLED");
        pbx.await(PwEvents.CallForwardingSettingsUpdated.class);
        assertFalse(pbx.pbx.ext("101").forwarding);
        assertFalse(App.app.prefs.getBoolean("CALL_FORWARDING_ENABLED", true));
    }

    private PreferenceFragment openSelfCare() {
        // Settings item id 6 is the self-care page.
        PreferenceFragment page = SettingsScreensTest.openSubSettings(6, "Self care");
        // the screen locks both categories until the enhanced services are checked
        pbx.until("enhanced services checked", () -> page.findPreference("BLOCK_CALLER_ID").isEnabled()
                || page.findPreference("CALL_FORWARDING_ENABLED").isEnabled());
        return page;
    }

    /**
     * Reads the message of the latest dialog from android.R.id.message, the view an AlertDialog
     * puts its message in.
     */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
