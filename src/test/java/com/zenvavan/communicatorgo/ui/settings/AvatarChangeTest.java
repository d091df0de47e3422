/*
 * Tests change the avatar from the settings drawer header: a tap beside the avatar starts nothing;
 * a gallery pick goes through a square crop and an upload to the PBX, then reloads the header
 * image; unreadable or unwritten pictures end in an error toast. pickFromGallery opens the avatar
 * popup, picks the gallery item and hands back a chooser result with a file URI. The module then
 * starts the crop for a result, and its result is fed back to the module the same way. PbxRule
 * provides sign-in, the server's extension 101, awaiting its events and polling with until.
 */
package com.zenvavan.communicatorgo.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.soundcloud.android.crop.CropImageActivity;
import com.zenvavan.communicatorgo.App;
import com.zenvavan.communicatorgo.PbxRule;
import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.pw.model.Extension;
import com.zenvavan.communicatorgo.pw.model.PwEvents;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The avatar changed from the drawer header: gallery, square crop, upload to the PBX stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AvatarChangeTest {

    @Rule
    public final PbxRule pbx = new PbxRule();

    @Test
    public void tapBesideTheAvatarOpensNothing() {
        pbx.signedIn("alice@example.test");
        SettingsActivity module = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView menu = module.findViewById(R.id.activity_modules_drawer_menu);
        View header = menu.getChildAt(0);
        // The tap lands 2 px inside the header's right edge at half its height. Down and up 50 ms
        // apart make a tap, and the 1 s idle lets any delayed handling run.
        float x = header.getWidth() - 2, y = header.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        menu.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        menu.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(module).getNextStartedActivity());
    }

    @Test
    public void pictureFromTheGalleryIsCroppedAndUploaded() throws Exception {
        pbx.startSignedIn("alice@example.test");
        SettingsActivity module = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(module);
        // picture() writes a 40×30 JPEG, so the crop must reduce it to a square.
        pickFromGallery(module, picture());
        pbx.until("the crop started", () -> shadow.peekNextStartedActivityForResult() != null);

        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        // Done does nothing until the crop frame is up, which the activity sets up on a thread of its own
        View done = cropper.findViewById(com.soundcloud.android.crop.R.id.btn_done);
        // Retries Done until the cropper finishes, since earlier clicks do nothing.
        pbx.until("the crop saved", () -> {
            done.performClick();
            return cropper.isFinishing();
        });
        // The cropped file is read from the EXTRA_OUTPUT path given to the crop; equal sides show
        // the crop was square.
        Bitmap square = BitmapFactory.decodeFile(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertEquals(square.getWidth(), square.getHeight());
        // Hands the crop's result code and intent back to the module, which starts the upload.
        shadow.receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        // On success, the server's extension 101 has a .jpg avatar, and the local extension row
        // stores the same name.
        assertTrue(pbx.await(PwEvents.AvatarChangeResponse.class).success);
        String avatar = pbx.pbx.ext("101").avatar;
        assertTrue(avatar, avatar.endsWith(".jpg"));
        assertEquals(avatar, Extension.getByExtension(App.db.getReadableDatabase(), "101").getAvatarFileName());
        // the name the header loads its image by: bare from the extensions refresh, a file URI from
        // the push, whichever came last
        assertTrue(App.app.profile.getAvatarFileName().endsWith(avatar));
        // the header loads the new image from the PBX's web server
        ImageView header = (ImageView) module.findViewById(R.id.view_drawer_header_avatar);
        // Polls until Glide has set a bitmap drawable on the header.
        pbx.until("the header's new image", () -> header.getDrawable() instanceof GlideBitmapDrawable);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void picturesThatCannotBeReadAreReported() throws Exception {
        pbx.startSignedIn("alice@example.test");
        SettingsActivity module = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(module);
        String error = module.getString(R.string.error_processing_image);

        // A text file picked as the picture yields the error toast, and no crop is started.
        File text = new File(App.app.getCacheDir(), "picked.txt");
        Files.write(text.toPath(), "not a picture".getBytes());
        pickFromGallery(module, text);
        pbx.until("the error", () -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadow.peekNextStartedActivityForResult());

        // a crop that comes back done without writing its picture
        ShadowToast.reset();
        pickFromGallery(module, picture());
        pbx.until("the crop started", () -> shadow.peekNextStartedActivityForResult() != null);
        // RESULT_OK with an empty intent and nothing written to the output file.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        pbx.until("the error", () -> error.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static File picture() throws Exception {
        File picture = new File(App.app.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // 40×30 ARGB bitmap compressed to JPEG at quality 90 into the cache directory.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return picture;
    }

    /** Picks from the drawer header's gallery; the gallery is the host's, so its pick is handed back. */
    private static void pickFromGallery(SettingsActivity module, File picked) {
        // The avatar tap opens the sources popup; the gallery item starts an ACTION_CHOOSER for a
        // result, answered here with RESULT_OK and the file's URI as data.
        module.findViewById(R.id.view_drawer_header_avatar).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener()
                .onMenuItemClick(popup.getMenu().findItem(R.id.popup_avatar_sources_gallery));
        ShadowActivity shadow = shadowOf(module);
        ShadowActivity.IntentForResult gallery = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, gallery.intent.getAction());
        shadow.receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    }
}
