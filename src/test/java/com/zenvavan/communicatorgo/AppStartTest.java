/*
 * Robolectric tests that boot the application and check its startup state. The first checks App's
 * static fields, then lists the table names in sqlite_master. The second follows the launcher for
 * a user with nothing stored, from MainActivity to the wizard's login form. Robolectric starts
 * each test with fresh application data, which is why the second test sees a new user.
 */
package com.zenvavan.communicatorgo;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import com.zenvavan.communicatorgo.ui.main.MainActivity;
import com.zenvavan.communicatorgo.ui.wizard.WizardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsWithItsDatabaseTables() {
        assertTrue(App.app != null && App.app.profile != null && App.app.prefs != null);
        Set<String> tables = new HashSet<>();
        // try-with-resources closes the cursor; the bound value selects rows of type table, which
        // leaves out indexes and views.
        try (Cursor c = App.db.getReadableDatabase().rawQuery(
                "SELECT name FROM sqlite_master WHERE type = ?", new String[]{"table"})) {
            while (c.moveToNext()) {
                tables.add(c.getString(0));
            }
        }
        // Only presence is checked; the failure message lists the tables that were found.
        for (String table : new String[]{"extensions", "extensions_favorites", "favorite_contacts",
                "call_log", "call_log_extra", "voicemail"}) {
            assertTrue(table + " in " + tables, tables.contains(table));
        }
    }

    @Test
    public void launcherSendsNewUserToLoginForm() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity must start the wizard during setup and then finish itself.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(WizardActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());

        // The wizard is started with the exact intent MainActivity sent, so any extras in it are
        // used.
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class, next).setup().get();
        // isShown is true only when the view and all its ancestors are visible, so the login
        // fields must actually be on screen.
        assertTrue(wizard.findViewById(R.id.fragment_login_email).isShown());
        assertTrue(wizard.findViewById(R.id.fragment_login_password).isShown());
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.next_button).getVisibility());
    }
}
