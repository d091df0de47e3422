package com.zenvavan.communicatorgo.utils;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;

import com.zenvavan.communicatorgo.App;
import com.zenvavan.communicatorgo.pw.model.Profile;
import com.bumptech.glide.load.model.GlideUrl;

public class Utils {

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Scores 25 for each of: at least 8 characters, both lower- and upper-case letters, a digit,
     * a character that is neither letter nor digit. For example "password" gives 25 and
     * "Password1" gives 75.
     */
    public static int checkPasswordStrength(String password) {
        boolean lower = false;
        boolean upper = false;
        boolean digit = false;
        boolean other = false;
        for (int i = 0; i < password.length(); i++) {
            char c = password.charAt(i);
            if (Character.isLowerCase(c)) {
                lower = true;
            } else if (Character.isUpperCase(c)) {
                upper = true;
            } else if (Character.isDigit(c)) {
                digit = true;
            } else {
                other = true;
            }
        }

        int strength = 0;
        if (password.length() >= 8) strength += 25;
        if (lower && upper) strength += 25;
        if (digit) strength += 25;
        if (other) strength += 25;
        return strength;
    }

    /**
     * The avatar file name is served over HTTPS by the PBX at serverAddress:sslPort. The own
     * profile may hold it as a file:// URI (App.getExtensionAvatarUri): its last segment is the name.
     */
    public static GlideUrl getAvatarGlideUrl(String avatarFileName) {
        Profile profile = App.app.profile;
        return new GlideUrl("https://" + profile.getServerAddress() + ":" + profile.getSslPort()
                + "/avatars/" + (avatarFileName == null ? "" : avatarFileName.substring(avatarFileName.lastIndexOf('/') + 1)));
    }

    public static CharSequence colorText(String text, int color) {
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    public static CharSequence colorSubtitle(String subtitle) {
        return colorText(subtitle, Color.WHITE);
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Mutates the drawable first, so other users of the same drawable resource keep their colour.
     */
    public static void setColorFilter(Drawable drawable, int color) {
        if (drawable != null) {
            drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    public static void dumpIntentData(String tag, Intent intent) {
        Logger.d(tag, "intent action=" + intent.getAction() + " data=" + intent.getData());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Logger.d(tag, "extra " + key + "=" + extras.get(key));
            }
        }
    }
}
