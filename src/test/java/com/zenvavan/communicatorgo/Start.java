package com.zenvavan.communicatorgo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvavan.communicatorgo.ui.main.MainActivity;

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

import pbx.SipServer;

/**
 * The start command: runs the real app under Robolectric, the host here. The application from the
 * manifest starts, then the launcher activity, and each activity it hands on to. The last window's
 * visible texts are printed and the window is written to target/screen.png. The PBX stand-in
 * runs meanwhile, on port 10005 (the one the sign-in form uses) when that is free.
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
            System.out.println("SIP server: 127.0.0.1:" + sipServer.port);
            System.out.println("PBX stand-in: localhost:" + pbx.pbx.port() + ", e.g. alice@example.test / Alice-101");
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Intent next;
            while ((next = Shadows.shadowOf(activity).getNextStartedActivity()) != null && next.getComponent() != null) {
                activity = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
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
