/*
 * Tests two activity-for-result round trips under Robolectric: a click in the calling screen
 * starts a child activity, the child is built from the captured intent and given input, and its
 * result code and intent are handed back to the caller before the caller's views are checked. The
 * QR test drives the scanner with a fake surface event and two preview frames, one blank and one
 * made by nv21 from a JSON sign-in payload. The country test picks a row from the list by its
 * label. Both tests read views through text, which casts each one to TextView.
 */
package com.zenvavan.communicatorgo.ui.wizard;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zenvavan.communicatorgo.App;
import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.ui.settings.CountryAndPhoneActivity;
import com.zenvavan.communicatorgo.ui.wizard.ui.QrCodeReaderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric supplies the Android framework, so activities, the camera and the package manager
 * here are its shadows.
 */
@RunWith(RobolectricTestRunner.class)
/** Sign-in from a QR code and the country picker. */
public class ScanAndPickTest {

    @Test
    public void qrCodeFillsLoginForm() throws Exception {
        // Robolectric's package manager reports no camera unless told to, so the feature is set
        // before the wizard is built.
        shadowOf(App.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class).setup().get();
        wizard.findViewById(R.id.fragment_login_scan_qr_code).performClick();
        // The same intent object is passed back later to receiveResult, which uses it to find the
        // request code of this start.
        Intent scan = shadowOf(wizard).getNextStartedActivityForResult().intent;

        QrCodeReaderActivity reader = Robolectric.buildActivity(QrCodeReaderActivity.class, scan).setup().get();
        SurfaceView preview = reader.findViewById(R.id.activity_qr_code_reader_preview);
        // The reader's camera field is read only after this surface-changed event has been sent
        // through the fake holder.
        shadowOf(preview).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.OPAQUE, 640, 480);
        Camera camera = ReflectionHelpers.getField(reader, "camera");
        // The frames are sized from the camera's own preview size, not from the 640x480 surface,
        // because that size is what the reader decodes.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 takes 1.5 bytes per pixel: a full luma plane plus interleaved chroma at quarter
        // size. At 640x480 that is 460800 bytes, here all zero, which is a black frame with no
        // code.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        assertFalse("a frame without a code is passed over", reader.isFinishing());
        // The payload's three keys are the values that the login fields are checked against below.
        shadowOf(camera).invokePreviewCallback(nv21(
                "{\"email\":\"ann@example.com\",\"password\":\"s3cret\",\"server\":\"pbx.example.com\"}",
                size.width, size.height));

        ShadowActivity shadowReader = shadowOf(reader);
        // This hands the reader's result to the wizard as onActivityResult would, since
        // Robolectric does not route it on its own.
        shadowOf(wizard).receiveResult(scan, shadowReader.getResultCode(), shadowReader.getResultIntent());
        assertEquals("ann@example.com", text(wizard, R.id.fragment_login_email));
        assertEquals("s3cret", text(wizard, R.id.fragment_login_password));
        assertEquals("pbx.example.com", text(wizard, R.id.fragment_login_serverAddress));
        // Next is enabled once the scan has filled every field.
        assertTrue(wizard.findViewById(R.id.next_button).isEnabled());
    }

    @Test
    public void countryPickedShowsInLabel() {
        CountryAndPhoneActivity settings = Robolectric.buildActivity(CountryAndPhoneActivity.class).setup().get();
        settings.findViewById(R.id.fragment_country_and_phone_country).performClick();
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;

        CountriesActivity countries = Robolectric.buildActivity(CountriesActivity.class, pick).setup().get();
        ListView list = countries.findViewById(R.id.activity_countries_list);
        // The loop keeps the index of the last row whose label matches.
        int germany = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if ("Germany (DE)".equals(list.getItemAtPosition(i))) germany = i;
        }
        // The row index serves as both position and id, and no row view is passed.
        list.performItemClick(null, germany, germany);
        // The picker returns the bare code under COUNTRY_CODE, while the label shows the name with
        // the code.
        assertEquals("DE", shadowOf(countries).getResultIntent().getStringExtra("COUNTRY_CODE"));

        shadowOf(settings).receiveResult(pick, shadowOf(countries).getResultCode(), shadowOf(countries).getResultIntent());
        assertEquals("Germany (DE)", text(settings, R.id.fragment_country_and_phone_country));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A preview frame in the camera's NV21 format showing the QR code of text on white. */
    private static byte[] nv21(String text, int width, int height) throws Exception {
        // The code is square, height by height modules, so it fits the shorter side of a landscape
        // frame.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, height, height);
        byte[] frame = new byte[width * height * 3 / 2];
        // 128 is neutral chroma, so the chroma bytes past the luma plane leave the image
        // grey-free; the loop then overwrites only the first width*height luma bytes.
        Arrays.fill(frame, (byte) 128);
        // This centres the square horizontally. At 640x480, left is 80 and the code spans x 80 to
        // 559.
        int left = (width - height) / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean dark = x >= left && x < left + height && code.get(x - left, y);
                // Luma 0 is a dark module and 255 is white, and every pixel outside the square
                // stays white.
                frame[y * width + x] = (byte) (dark ? 0 : 255);
            }
        }
        return frame;
    }
}
