/*
 * Collects the values shared by the JSON protocol with the PBX server: action names for requests,
 * field names for messages, server event names, numeric error codes, integer flag values, a few
 * web endpoints, and a helper that builds a password-recovery address. The class holds no state
 * beyond these constants. Most are final, but BRANDING_DETAILS_URL and UPDATE_URL are plain
 * statics. Other code can reassign them, so the initial values shown here are not guaranteed at
 * runtime.
 */
package com.zenvavan.communicatorgo.pw;

public class PwApi {

    public static final String REPORTING_URL = "https://cr.vendor.example/counter/v2/glocom.json";
    /**
     * This field and the next one are not final. Code that reads them gets whatever value was last
     * assigned.
     */
    public static String BRANDING_DETAILS_URL = "http://www.vendor.example/license_api_calls.php";
    public static String UPDATE_URL = "http://downloads.vendor.example/mobile/glocom/android/latest";

    /**
     * These are the two top-level message types. They separate a reply to a request from a message
     * the server sends on its own.
     */
    public static final String JSON_TYPE_RESPONSE = "response";
    public static final String JSON_TYPE_EVENT = "event";

    /**
     * These are the request kinds as string values. Some are bare words and others carry a cmd_
     * prefix, so each value must be used exactly as written.
     */
    public static final String ACTION_AUTH2 = "auth2";
    public static final String ACTION_SYS_INFO = "sys_info";
    public static final String ACTION_CONFIG = "cmd_pbxware_config";
    public static final String ACTION_EXTENSIONS = "extensions";
    public static final String ACTION_CALL = "call";
    public static final String ACTION_GET_MOBILE_PHONES = "cmd_get_mobile_phones";
    public static final String ACTION_SET_MOBILE_PHONES = "cmd_set_mobile_phones";
    public static final String ACTION_SET_AVATAR = "cmd_set_avatar";
    public static final String ACTION_CALL_FORWARDING = "cmd_call_forwarding";
    public static final String ACTION_CALL_FORWARDING_STATUS = "cmd_get_call_forwarding_status";
    public static final String ACTION_ENHANCED_SERVICES = "cmd_get_enhanced_services";
    public static final String ACTION_SYS_FEATURES = "cmd_sys_features";
    public static final String ACTION_START_STOP_EVENTS = "cmd_start_stop_events";
    public static final String ACTION_BLOCK_CALLER_ID = "cmd_block_callerid";
    public static final String ACTION_BLOCK_CALLER_ID_STATUS = "cmd_get_block_callerid_status";

    /**
     * This is the request kind for hints. The related keys are JSON_FIELD_HINTS and
     * JSON_FIELD_HINT, and EVENT_EXTENSION_HINT is the matching event.
     */
    public static final String ACTION_HINTS = "cmd_hints";

    public static final String PARAM_EXTENSION = "extension";
    public static final String PARAM_EMAIL = "email";

    /**
     * This is the key under which event subscription lists are named. EVENT_RELOAD through
     * EVENT_BLOCK_CALLER_ID_FOR_NEXT_CALL below are the event names.
     */
    public static final String EVENTS = "events";

    /**
     * pw server events
     */
    public static final String EVENT_RELOAD = "reload";
    /**
     * The naming of event values is mixed. Some carry an event_ prefix, some are bare words, and
     * EVENT_LOGOUT has a ue_ prefix, so the values cannot be derived from the constant names.
     */
    public static final String EVENT_USER_EVENTS = "user_event";
    public static final String EVENT_AVATAR_CHANGED = "event_avatar_changed";
    public static final String EVENT_EXTENSION_HINT = "extension_hint";
    public static final String EVENT_NEW_CHANNEL = "new_channel";
    public static final String EVENT_HANGUP = "hangup";
    public static final String EVENT_CALLBACK_HANGUP = "event_glocom_originate_hangup";
    public static final String EVENT_LOGOUT = "ue_logout_glocom_dev_req";
    public static final String EVENT_PHONE_NUMBERS_CHANGED = "event_mobile_phones_changed";
    public static final String EVENT_CALL_FORWARDING = "event_call_forwarding";
    public static final String EVENT_VOICEMAIL_WAITING = "event_voicemail_message_waiting";
    public static final String EVENT_BLOCK_CALLER_ID = "event_block_callerid";
    public static final String EVENT_BLOCK_CALLER_ID_FOR_NEXT_CALL = "event_block_callerid_next";

    /**
     * pw error codes
     */
    public static class Errors {
        /**
         * MAX_CONNECTIONS_REACHED is 0, which is the same number as VALUE_FALSE. The three
         * negative codes are kept apart from the non-negative ones, so the sign alone separates
         * the two groups.
         */
        public static final int MAX_CONNECTIONS_REACHED = 0;
        public static final int USER_USES_OTHER_DEVICE = 103;
        public static final int FIRST_LOGIN = 105;
        public static final int UNSUPORTED_API = 110;
        public static final int CONNECTION_FAILED = -11;
        public static final int AUTH_FAILED = -12;
        public static final int INCOMPATIBLE_VERSIONS = -13;
    }

    /**
     * This is the image format value, paired with JSON_FIELD_FORMAT.
     */
    public static final String VALUE_JPG = "jpg";

    /**
     * These are the message keys. Several constants share one string, for example
     * JSON_FIELD_EXTENSIONS and ACTION_EXTENSIONS are both "extensions", so the same key can
     * appear in different roles.
     */
    public static final String JSON_FIELD_ACTION = "action";
    public static final String JSON_FIELD_UID = "uid";
    public static final String JSON_FIELD_FEATURES = "features";
    public static final String JSON_FIELD_ERROR_CODE = "error_code";
    public static final String JSON_FIELD_MESSAGE = "message";
    public static final String JSON_FIELD_LIST = "list";
    public static final String JSON_FIELD_EVENT = "event";
    public static final String JSON_FIELD_NUMBERS = "numbers";
    public static final String JSON_FIELD_DATA = "data";
    public static final String JSON_FIELD_FILENAME = "file_name";
    public static final String JSON_FIELD_FORMAT = "format";
    public static final String JSON_FIELD_ON = "on";
    public static final String JSON_FIELD_HINTS = "hints";
    public static final String JSON_FIELD_HINT = "hint";
    public static final String JSON_FIELD_CHANNEL = "channel";
    /**
     * This key holds the server port value as its own field, separate from the connection port
     * kept in ConnectionConfiguration.
     */
    public static final String JSON_FIELD_PW_PORT = "pbxware_port";
    public static final String JSON_FIELD_EXTENSIONS = "extensions";
    public static final String JSON_FIELD_CALL_VARIABLE = "variable";
    public static final String JSON_FIELD_STATUS = "status";
    public static final String JSON_FIELD_REASON = "reason";
    public static final String JSON_FIELD_SUCCESS = "success";
    public static final String JSON_FIELD_PHONE_NUMBERS = "phones";
    public static final String JSON_FIELD_GLOCOM_TYPE = "glocom_type";
    public static final String JSON_FIELD_GLOCOM_ID = "glocom_id";
    public static final String JSON_FIELD_BUILD_NUMBER = "client_build_number";
    public static final String JSON_FIELD_PROTOCOL_VERSION = "protocol_version";
    public static final String JSON_FIELD_TYPE = "type";
    public static final String JSON_FIELD_PASSWORD = "password";
    public static final String JSON_FIELD_NEW_PASSWORD = "new_password";
    public static final String JSON_FIELD_PASSWORD_UPDATED = "pass_updated";
    public static final String JSON_FIELD_SECRET = "secret";
    public static final String JSON_FIELD_CLIENT_NAME = "client_name";
    public static final String JSON_FIELD_CLIENT_TYPE = "client_type";
    public static final String JSON_FIELD_EDITIONS_ONLY = "editions_only";
    public static final String JSON_FIELD_EDITIONS = "editions";
    public static final String JSON_FIELD_EDITION = "edition";
    public static final String JSON_FIELD_START = "start";
    public static final String JSON_FIELD_NEXT = "next";
    public static final String JSON_FIELD_LOGOUT_OTHER_INSTANCES = "logout_user_device";
    public static final String JSON_FIELD_FORCE_LOGIN = "force_login";
    public static final String JSON_FIELD_FIELDS = "fields";
    public static final String JSON_FIELD_ENABLED = "enabled";
    public static final String JSON_FIELD_TENANT_CODE = "tenant_code";
    /**
     * Goes with VALUE_MAIN_CONNECTION, which is 1.
     */
    public static final String JSON_FIELD_CONNECTION_TYPE = "main_connection";
    public static final String JSON_FIELD_BLOCK = "block";
    public static final String JSON_FIELD_ALLOW = "allow";

    public static final String JSON_FIELD_CALL_FORWARDING_NUMBER = "cf_number";

    /**
     * These call keys repeat plain words. JSON_FIELD_CALL_FROM and JSON_FIELD_FROM are both
     * "from", and the two "to" constants match each other as well.
     */
    public static final String JSON_FIELD_CALL_FROM = "from";
    public static final String JSON_FIELD_CALL_TO = "to";
    public static final String JSON_FIELD_CALL_CONTEXT = "context";
    public static final String JSON_FIELD_CALL_PRIORITY = "priority";
    public static final String JSON_FIELD_CALL_ASYNC = "async";

    /**
     * Voicemail fields
     */
    public static final String JSON_FIELD_VOICEMAIL_LIST = "cmd_vm_list";
    /**
     * Despite the JSON_FIELD_ prefix, the list, move, delete, count and get-file constants are
     * cmd_ command names. Only the remaining ones are field keys.
     */
    public static final String JSON_FIELD_VOICEMAIL_MOVE = "cmd_vm_move_to_folder";
    public static final String JSON_FIELD_VOICEMAIL_DELETE = "cmd_vm_delete";
    public static final String JSON_FIELD_VOICEMAIL_FILE = "file";
    public static final String JSON_FIELD_VOICEMAIL_FOLDER = "folder";
    public static final String JSON_FIELD_VOICEMAIL_FROM_FOLDER = "from_folder";
    public static final String JSON_FIELD_VOICEMAIL_TO_FOLDER = "to_folder";
    public static final String JSON_FIELD_OLD_VOICEMAIL = "old_messages";
    public static final String JSON_FIELD_NEW_VOICEMAIL = "new_messages";
    public static final String JSON_FIELD_VOICEMAIL_COUNT = "cmd_vm_count";
    public static final String JSON_FIELD_VOICEMAIL_GET_FILE = "cmd_vm_get_file";
    public static final String JSON_FIELD_VOICEMAIL_FILES = "files";
    public static final String JSON_FIELD_VOICEMAIL_NEW = "new";
    public static final String JSON_FIELD_VOICEMAIL_OLD = "old";
    public static final String JSON_FIELD_VOICEMAIL_CONTENT = "content";

    /**
     * This constant holds only the opening words of a server message, not a full sentence. The two
     * constants after it keep the JOSN spelling, and each is referenced by that name.
     */
    public static final String JSON_MESSAGE_MAX_CONNECTIONS_REACHED = "License permits only";
    public static final String JOSN_MESSAGE_AUTH_FAILED = "Authentication failed";
    public static final String JOSN_MESSAGE_FIRST_LOGIN = "First login";
    public static final String JSON_MESSAGE_INCOMPATIBLE_VERSION = "Your version of software is not compatible with the current service. Please contact your administrator.";

    public static final String JSON_FIELD_MAILBOX = "mailbox";

    public static final String JSON_FIELD_EXTENSION = "extension";

    public static final String JSON_FIELD_FROM = "from";
    public static final String JSON_FIELD_TO = "to";

    /**
     * VALUE_TRUE and VALUE_FALSE below send flags as the integers 1 and 0 rather than JSON
     * booleans.
     */
    public static final String VALUE_CLIENT_ANDROID = "glocom_android";
    public static final String VALUE_SSL = "ssl";
    /**
     * This is the edition number for this client type, used with the edition keys.
     */
    public static final int VALUE_EDITION_ANDROID = 8;
    public static final int VALUE_TRUE = 1;
    public static final int VALUE_FALSE = 0;

    public static final int VALUE_MAIN_CONNECTION = 1;

    /**
     * This has the same numeric value, 1, as VALUE_TRUE.
     */
    public static final int JSON_TYPE_SUCCESS = 1;

    /**
     * These are the three values for JSON_FIELD_GLOCOM_TYPE: 0, 1 and 2.
     */
    public static final int VALUE_GLOCOM_BICOM = 0;
    public static final int VALUE_GLOCOM_WHITELABEL = 1;
    public static final int VALUE_GLOCOM_OEM = 2;

    public static final String JSON_FIELD_NO_EVENTS = "no_events";

    /**
     * These are configuration command names. They are kept apart from the actions above, with
     * CALL_FORWARDING_OFF as the disabling form of CALL_FORWARDING.
     */
    public static class Config {
        public static final String CALL_FORWARDING = "cmd_cf";
        public static final String CALL_FORWARDING_OFF = "cmd_cf_off";
        public static final String VOICEMAIL = "cmd_voicemail";
    }

    public static String getPasswordResetLink(String destinationAddress) {
        final StringBuilder sb = new StringBuilder("https://");
        sb.append(destinationAddress).append("/password-recovery/");
        return sb.toString();
    }
}
