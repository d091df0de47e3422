/*
 * Holds the string keys under which app settings are stored and read, together with the default
 * values used when a key has no stored value yet. Most keys are plain constants, some are followed
 * by a matching _DEFAULT constant of the setting's type, and a few constants are values rather
 * than keys. Changing a key string leaves any value already saved under the old string
 * unreachable, so existing strings should stay as they are.
 */
package com.zenvavan.communicatorgo.ui.settings.model;

/**
 * Preferences key names
 */
public class Prefs {
    public static final String NOTIFIED_XMPP_STATE = "notifiedXmppState";
    public static final String NOTIFIED_SIP_STATE = "notifiedSipState";

    public static final String SIP_ENCRYPTION = "sipEncryption";
    public static final String SIP_OVER_MOBILE = "sipOverMobile";
    public static final String SPEAKER_AMPLIFICATION = "speakerAmplification";
    public static final String MIC_AMPLIFICATION = "micAmplification";
    /**
     * The stored key string matches the constant name here, unlike the camel-case keys above.
     */
    public static final String DONT_SHOW_GEOLOCATION_CHANGED_DIALOG = "DONT_SHOW_GEOLOCATION_CHANGED_DIALOG";
    public static final String USE_E164_FORMATTING = "useE164Formatting";

    public static final String SIM_SERIAL_NUMBER = "simSerialNumber";

    public static final String DRAWER_SHOWN = "drawerShown";
    public static final String GLOCOM_DEFAULT = "glocomDefault";
    public static final String LAST_REPORT_TIME = "LAST_REPORT_TIME";

    public static final String NUMBER_OF_RUNS = "NUMBER_OF_RUNS";
    public static final String APP_QUIT = "appQuit";

    public static final String EDITION = "edition";
    public static final String SIP_ENCRYPTION_ENABLED = "sipEncryptionEnabled";

    public final static String CALLBACK_TIP_SHOWN = "CALLBACK_TIP_SHOWN";
    public final static String CALLBACK_ALWAYS = "useCallbackAlways";

    public static final String BLOCK_CALLER_ID = "BLOCK_CALLER_ID";
    /**
     * Used as the fallback when reading BLOCK_CALLER_ID, so caller ID is not blocked until the
     * user turns it on.
     */
    public static final boolean BLOCK_CALLER_ID_DEFAULT = false;

    public static final String BLOCK_CALLER_ID_FOR_NEXT_CALL = "BLOCK_CALLER_ID_FOR_NEXT_CALL";
    public static final boolean BLOCK_CALLER_ID_FOR_NEXT_CALL_DEFAULT = false;

    public static final String CALL_FORWARDING_NUMBER = "CALL_FORWARDING_NUMBER";
    public final static String CALL_FORWARDING_ENABLED = "CALL_FORWARDING_ENABLED";
    public static final boolean CALL_FORWARDING_ENABLED_DEFAULT = false;

    public final static String CHAT_NOTIFICATION_SOUND = "chatNotification";
    public final static String RINGTONE = "ringtone";
    public final static String RINGTONE_URI = "ringtoneUri";

    public final static String CHAT_NOTIFICATION_VIBRATE = "chatNotificationVibrate";

    /**
     * These two are possible values of the SIP_ENCRYPTION setting, not key names.
     */
    public final static String SIP_ENCRYPTION_TLS_SRTP = "tls_srtp";
    public final static String SIP_ENCRYPTION_AUTO = "auto";

    public final static String DIALER_INTEGRATION = "DIALER_INTEGRATION";
    public static final boolean DIALER_INTEGRATION_DEFAULT = false;

    public static final String FORCE_TCP = "FORCE_TCP";
    public static final boolean FORCE_TCP_DEFAULT = false;
    /**
     * A colour value in hex form, not a preference key.
     */
    public static final String DEFAULT_PRIMARY_UI_COLOR = "#4484f6";

    public static final String SHOW_SIP_OVER_MOBILE_WARNING = "SHOW_SIP_OVER_MOBILE_WARNING";
    /**
     * Unlike the other boolean defaults here, this one starts enabled.
     */
    public static final boolean SIP_OVER_MOBILE_DEFAULT = true;
    /**
     * A factor of 1.0 leaves the speaker level unchanged. The same applies to the microphone
     * default below.
     */
    public static final float SPEAKER_AMPLIFICATION_DEFAULT = 1.0f;
    public static final float MIC_AMPLIFICATION_DEFAULT = 1.0f;
    public static final boolean USE_E164_FORMATTING_DEFAULT = false;

    public static final String ASK_NO_MORE_DOZE = "ASK_NO_MORE_DOZE";
}
