package com.zenvavan.communicatorgo;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.AbsListView;
import android.widget.TextView;

import com.zenvavan.communicatorgo.App;
import com.zenvavan.communicatorgo.ui.main.MainActivity;
import com.zenvavan.communicatorgo.ui.wizard.WizardActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import pbx.PbxServer;
import pbx.SipServer;

/**
 * The start command: runs the real app under Robolectric, the host here. The application from the
 * manifest starts, then the launcher activity, and each activity it hands on to. The last window's
 * visible texts are printed and the window is written to target/screen.png. The PBX stand-in
 * runs meanwhile, on port 10005 (the one the sign-in form uses) when that is free. Given a user of
 * the stand-in (system property start.user), it signs in through the login form with that user's
 * password and ends on the extension list.
 */
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Run.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {
        @Rule
        public final PbxRule pbx = new PbxRule(10005);

        @Test
        public void start() throws Exception {
            // The PBX's SIP side on 127.0.0.1, for the app to register with once signed in.
            SipServer sipServer = new SipServer();
            pbx.pbx.config.put("glocom_sip_proxy", "127.0.0.1");
            pbx.pbx.config.put("sip_port", String.valueOf(sipServer.port));
            for (PbxServer.Ext e : pbx.pbx.extensions.values()) {
                sipServer.secrets.put(e.tenant + e.extension + "+android", e.secret);
            }
            System.out.println("SIP server: 127.0.0.1:" + sipServer.port);
            System.out.println("PBX stand-in: localhost:" + pbx.pbx.port() + ", e.g. alice@example.test / Alice-101");
            Activity activity = next(Robolectric.buildActivity(MainActivity.class).setup().get());
            String user = System.getProperty("start.user", "");
            if (!user.isEmpty() && activity instanceof WizardActivity) {
                // Signs in through the login form, the server left to the e-mail domain's DNS SRV record.
                System.out.println("Signing in as " + user);
                // others are signed in already, so the list (online users by default) shows them
                pbx.pbx.setHint("102", PbxServer.HINT_IDLE);
                pbx.pbx.setHint("200", PbxServer.HINT_IDLE);
                // the PBX's HTTPS (avatars) is on the stand-in's port: the profile's setting
                App.app.profile.setSslPort(String.valueOf(pbx.pbx.httpsPort()));
                ((EditText) activity.findViewById(R.id.fragment_login_email)).setText(user);
                ((EditText) activity.findViewById(R.id.fragment_login_password)).setText(pbx.pbx.user(user).password);
                activity.findViewById(R.id.next_button).performClick();
                pbx.until("sign-in", activity::isFinishing);
                activity = next(activity);
                if (activity instanceof MainActivity) {
                    ViewGroup root = activity.findViewById(R.id.fragment_main_root);
                    pbx.until("extension list", () -> root.getChildCount() > 1
                            && ((AbsListView) root.getChildAt(1)).getCount() > 0);
                }
            }
            ShadowLooper.idleMainLooper();
            View root = activity.getWindow().getDecorView();
            System.out.println("Screen: " + activity.getClass().getSimpleName());
            printTexts(root);
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Window written to target/screen.png");
        }

        /** Starts the services this activity started, then each activity it hands on to; the last one. */
        private static Activity next(Activity activity) throws Exception {
            Intent next;
            while ((next = Shadows.shadowOf(activity).getNextStartedService()) != null) {
                Robolectric.buildService(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Service.class), next).create().startCommand(0, 1);
            }
            // an activity that brings itself to the front stays the one shown
            if ((next = Shadows.shadowOf(activity).getNextStartedActivity()) != null && next.getComponent() != null
                    && !next.getComponent().getClassName().equals(activity.getClass().getName())) {
                return next(Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get());
            }
            return activity;
        }

        private static void printTexts(View view) {
            if (!view.isShown()) {
                return;
            }
            if (view instanceof TextView) {
                TextView text = (TextView) view;
                String shown = text.getText().length() > 0 ? text.getText().toString()
                        : text.getHint() != null ? "[" + text.getHint() + "]" : "";
                if (!shown.isEmpty()) {
                    System.out.println("  " + shown);
                }
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printTexts(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
