/*
 * Keeps an in-memory map from each extension to its avatar hash. The map is loaded once from the
 * app database when the single shared instance is first created. setHash changes only this map.
 * refresh drops the instance and builds a new one, so the map is reloaded from the database.
 * avatarChanged compares a new hash against the stored one.
 */
package com.zenvavan.communicatorgo.pw;

import android.content.Context;

import com.zenvavan.communicatorgo.App;
import com.zenvavan.communicatorgo.pw.model.Extension;

import java.util.concurrent.ConcurrentHashMap;

public class ExtensionsAvatars {

    public static final String TAG = ExtensionsAvatars.class.getSimpleName();

    private static ExtensionsAvatars instance;
    private ConcurrentHashMap<String, String> extensionsAvatars;

    private ExtensionsAvatars(Context context) {
        // The database is read only here, so changes stored in the database after this point show
        // up only after refresh.
        extensionsAvatars = Extension.getExtensionsAvatars(App.db.getReadableDatabase());
    }

    public static ExtensionsAvatars getInstance(Context context) {
        if (instance == null) {
            instance = new ExtensionsAvatars(context);
        }
        return instance;
    }

    public void setHash(String extension, String hash) {
        extensionsAvatars.put(extension, hash);
    }

    /**
     * Returns the same stored value that setHash puts in and avatarChanged compares. It gives null
     * for an extension that has no entry.
     */
    public String getAvatarFileName(String extension) {
        return extensionsAvatars.get(extension);
    }

    public static void refresh(Context context) {
        instance = null;
        getInstance(context);
    }

    public boolean avatarChanged(String extension, String avatarHash) {
        // Returns true when nothing is stored for the extension. Otherwise it returns true only
        // when the stored value differs from avatarHash. For example, stored "a1" with new "a1"
        // gives false, and with "b2" it gives true.
        return extensionsAvatars.get(extension) == null ? true : !extensionsAvatars.get(extension).equals(avatarHash);
    }
}
