/*
 * Prepares picked images for use as an avatar off the main thread. Every task runs on a
 * single-thread executor, so tasks finish in the order they were submitted, and results go back to
 * listeners through a main-thread Handler. copyImageToTempDir decodes a content URI at reduced
 * size into one fixed temp JPEG and returns a file URI. resizeImage reads a file path, which fits
 * the URI the copy step produces, and writes a 512x512 JPEG with a timestamped name under the
 * app's avatar directory. createImageFile only reserves an empty uniquely named file in the shared
 * Pictures directory.
 */
package com.zenvavan.communicatorgo.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ImagesUtils {
    public static String TAG = ImagesUtils.class.getSimpleName();
    private static final String TEMP_DIR = "/pemt";
    public static final String MY_AVATARS_DIR = "/my_avatars";
    /**
     * One fixed name, so each copy overwrites the previous temp avatar.
     */
    private static final String TEMP_AVATAR_NAME = "temp_avatar.jpg";
    /**
     * A single worker thread runs the image tasks one at a time in submission order.
     */
    private static Executor executor = Executors.newFixedThreadPool(1);
    /**
     * Bound to the main looper so every listener callback runs on the UI thread.
     */
    private static Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * Decodes the image at reduced size, writes it as a JPEG to one fixed temp file and reports
     * its file URI on the main thread. Each call overwrites the previous temp file, and a failure
     * is reported to the listener's onError.
     */
    public static void copyImageToTempDir(final Context context, final Uri originalImageUri, final CopyImageListener listener) {
        Logger.d(TAG, "copyImageToTempDir originalImageUri=" + originalImageUri);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The first pass reads only the width and height and allocates no pixels. The
                    // stream is then consumed, so a second stream is opened for the real decode.
                    options.inJustDecodeBounds = true;
                    try (InputStream boundsStream = context.getContentResolver().openInputStream(originalImageUri)) {
                        BitmapFactory.decodeStream(boundsStream, null, options);
                    }
                    int imageWidth = options.outWidth;
                    int imageHeight = options.outHeight;
                    int scale;
                    // The longer side is divided by 720 and truncated. Example: 4000x3000 gives
                    // scale 5. BitmapFactory rounds inSampleSize down to a power of two, so the
                    // decode uses 4. A longer side under 720 gives 0, which BitmapFactory treats
                    // as 1, meaning full size.
                    if (imageWidth >= imageHeight) {
                        scale = (int)(imageWidth / 720.0);
                    } else {
                        scale = (int)(imageHeight / 720.0);
                    }
                    Log.d(TAG, "width=" + imageWidth + " height=" + imageHeight + " scale=" + scale);
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inSampleSize = scale;
                    Bitmap originalScaledBitmap;
                    try (InputStream imageStream = context.getContentResolver().openInputStream(originalImageUri)) {
                        originalScaledBitmap = BitmapFactory.decodeStream(imageStream, null, opt);
                    }
                    // decodeStream returns null for data it cannot decode. That case is turned
                    // into an IOException so it reaches onError.
                    if (originalScaledBitmap == null) {
                        throw new IOException("cannot decode " + originalImageUri);
                    }
                    File tempDir = new File(context.getFilesDir() + TEMP_DIR);
                    // The result of mkdirs is ignored. If the directory is missing, opening the
                    // output stream throws FileNotFoundException, which is reported through
                    // onError.
                    tempDir.mkdirs();
                    File temp_file = new File(tempDir, TEMP_AVATAR_NAME);
                    try (FileOutputStream fileOutputStream = new FileOutputStream(temp_file)) {
                        originalScaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                    }
                    Logger.i(TAG, "image copyied to " + temp_file.getAbsolutePath());
                    // The URI is built from the absolute path with the file scheme, which
                    // resizeImage can later read through getPath().
                    final Uri destUri = Uri.parse("file://" + temp_file.getAbsolutePath());
                    Logger.i(TAG, "destUri " + destUri);
                    mMainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDone(destUri);
                        }
                    });

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    mMainThreadHandler.post(() -> listener.onError(e.getMessage()));
                } catch (IOException e) {
                    e.printStackTrace();
                    mMainThreadHandler.post(() -> listener.onError(e.getMessage()));
                }
            }
        });
    }

    /**
     * imageUri must be a file URI because only its path is read. The image is stretched to exactly
     * 512x512, ignoring aspect ratio, and saved under my_avatars. The new file's URI is then
     * posted to onDone on the main thread.
     */
    public static void resizeImage(final Context context, final Uri imageUri, final ResizeImageListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                //create a file to write bitmap data
                File myAvatarsDir = new File(context.getFilesDir() + MY_AVATARS_DIR);
                myAvatarsDir.mkdirs();
                // The millisecond timestamp makes each avatar file distinct. Earlier avatars stay
                // on disk.
                final File resized_avatar = new File(myAvatarsDir, "me_" + System.currentTimeMillis() + ".jpeg");
                final Uri imageDestUri = Uri.fromFile(resized_avatar);

                //decode the image and scale it to 512x512
                Bitmap originalbitmap = BitmapFactory.decodeFile(imageUri.getPath());
                // decodeFile returns null for a missing or undecodable file. The method stops
                // here, before any output file is created.
                if (originalbitmap == null) {
                    mMainThreadHandler.post(() -> listener.onError("cannot decode " + imageUri));
                    return;
                }
                Bitmap bitmap = Bitmap.createScaledBitmap(originalbitmap, 512, 512, true);

                //write the bytes in file
                try {
                    FileOutputStream fo = new FileOutputStream(resized_avatar);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fo);
                    fo.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    mMainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(e.getMessage());
                        }
                    });
                    // Returning here keeps onDone from firing after onError.
                    return;
                }
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDone(imageDestUri);
                    }
                });
            }
        });
    }

    /**
     * Creates an empty file in the shared Pictures directory. createTempFile inserts generated
     * characters between the timestamped prefix and the .jpg suffix, so names stay unique within
     * one second. It throws IOException when the file cannot be created.
     */
    public static File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        return image;
    }


    /**
     * A call that completes receives exactly one of onDone or onError, delivered on the main
     * thread.
     */
    public interface CopyImageListener {
        void onDone(Uri copiedImageUri);
        void onError(String message);
    }

    public interface ResizeImageListener {
        void onDone(Uri copiedImageUri);
        void onError(String message);
    }
}
