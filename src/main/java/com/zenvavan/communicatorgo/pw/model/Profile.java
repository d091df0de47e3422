/*
 * Keeps the logged-in user's account, server, SIP and contact settings in one lazily created
 * shared Profile object, backed by a private SharedPreferences file named "profile". The private
 * constructor loads each persisted value once, on the first getInstance call, and falls back to a
 * default for any absent key. Most setters change memory only and return the same object so calls
 * can chain; save() then writes the persisted fields in one editor batch. resetOnLogout clears
 * account values in memory without saving them. The SIP username, account id, domain and port are
 * worked out from the current fields on each call.
 */
package com.zenvavan.communicatorgo.pw.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zenvavan.communicatorgo.ui.wizard.ui.CountryAndPhoneFragment;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton implementation for easier access/storing of logged user data.
 * Profile instantiation can be done via {@link Profile#getInstance(android.content.Context)} method.
 * This class is used for storing contact info like phone number and email info, PBX server info,
 * extension, secret and password values, and user's avatar URI.
 */
public class Profile {

    public static final String TAG = Profile.class.getSimpleName();
    /**
     * The public FIELD_ names serve as preference keys in the profile file wherever the
     * constructor or save() reads or writes them, next to the private KEY_ names.
     */
    public static final String FIELD_SIP_PROXY = "glocom_sip_proxy";
    public static final String FIELD_SIP_PORT = "sip_port";
    public static final String FIELD_GLOCOM_SIP_TLS = "glocom_sip_tls";
    public static final String FIELD_VOICEMAIL_NUMBER = "cmd_voicemail";
    public static final String FIELD_VOICEMAIL_TRANSFER = "cmd_vm_transfer";
    public static final String FIELD_JABBER_ID = "jabberid";
    public static final String FIELD_INTERNATIONAL = "international";
    private static final String PREFS_FILE = "profile";
    private static final String KEY_SECRET = "secret";
    private static final String KEY_PROTOCOL_VERSION = "protocolVersion";
    private static final String KEY_EXTENSION = "extension";
    private static final String KEY_PHONE_NUMBER = "phoneNumber";
    private static final String KEY_COUNTRY_CODE = "countryCode";
    private static final String KEY_SSL_PORT = "sslPort";
    private static final String KEY_SERVER_ADDRESS = "serverAddress";
    private static final String KEY_SERVER_PORT = "port";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_EDITION = "edition";
    private static final String KEY_COMPLETED = "completed";
    private static final String KEY_FORMATTED_PHONE_NUMBER = "formattedNumber";
    private static final String KEY_VOICEMAIL_COUNT = "voicemailCount";
    private static final String KEY_AVATAR_URI = "avatarUri";
    private static final String KEY_SIP_PROXY = "sipProxy";
    private static final String KEY_NAME = "name";
    private static final String KEY_SIP_PORT = "sipPort";
    private static final String KEY_DEPARTMENTS = "departments";
    private static final String KEY_PHONE_NUMBERS = "phoneNumbers";
    private static final String KEY_LOGGED_OUT = "loggedOut";
    private static final String KEY_TENANT_CODE = "tenantCode";
    private static final String KEY_PERSONAL_MESSAGE = "personalMessage";
    private static final String KEY_PRESENCE = "presence";
    private static final String KEY_MISSED_CALL_COUNT = "missedCallCount";
    private static final String KEY_AVATAR_FILENAME = "avatarFileName";
    /**
     * The single shared instance, created on the first getInstance call and reused after that.
     */
    private static Profile PROFILE;
    /**
     * Neither call-forwarding number is read or written by the constructor or save(), so both live
     * only in memory and start empty on every new instance.
     */
    public String callForwardingOnNumber = "";
    public String callForwardingOffNumber = "";
    public String international = "";
    public String jabberId = "pbxware";
    /**
     * Held in memory only; save() does not persist it.
     */
    public int sipRegistrationExpires;
    /**
     * Default avatar resource URI inside this app's package; it is kept when nothing is stored
     * under KEY_AVATAR_URI.
     */
    private String avatarUri = "android.resource://com.zenvavan.communicatorgo/2130837674";
    private String sipProxy = "";
    private String email = "";
    private String password = "";
    private String name = "";
    private String serverAddress = "";
    private String voicemailNumber;
    private String voicemailTransferNumber;
    /**
     * Replaced in the constructor by the stored port, or 0 when none is stored, so -1 is never
     * seen through getServerPort.
     */
    private int serverPort = -1;
    private String countryCode = "";
    private String phoneNumber = "";
    private String extension = "";
    private String secret = "";
    private String protocolVersion = "";
    private int edition;
    private boolean completed = false;
    private String formattedNumber = "";
    /**
     * Set from outside through setPjsuaAccId and never persisted.
     */
    private int pjsuaAccId;
    private int voicemailCount;
    /**
     * Acts as the default in the constructor, so a profile with no stored SSL port reports "443".
     */
    private String sslPort = "443";
    /**
     * The private "profile" preference file that both the constructor and save() use; replacing it
     * through setPrefs redirects later saves and the tenant-code reload in resetOnLogout.
     */
    SharedPreferences prefs;
    /**
     * The app's default shared preferences, opened in the constructor next to the private file.
     */
    SharedPreferences globalPrefs;
    private int sipPort;
    private boolean mTlsEnabled;
    private boolean loggedOut;
    private String tenantCode = "";
    private String personalMessage = "";
    private int presence = Presence.ONLINE;
    private int missedCallCount;
    /**
     * "N/A" stays the value until a stored departments string replaces it.
     */
    private String departments = "N/A";
    private List<CountryAndPhoneFragment.PhoneNumber> phoneNumbers = new ArrayList<>();
    private String avatarFileName = "";

    /*
     * Constructor is hidden because this is the Singleton pattern implementation.
     * Use {@link #getInstance(android.content.Context)} to acquire the instance of this Singleton.
     */
    private Profile(Context context) {

        // Both stores must be opened before any field is read, because each assignment below reads
        // from prefs.
        prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        globalPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Defaults passed as field values, such as sslPort or departments, keep the initializer
        // values above when a key is missing; other keys fall back to empty strings, 0 or false.
        sslPort = prefs.getString(KEY_SSL_PORT, sslPort);
        email = prefs.getString(KEY_EMAIL, "");
        password = prefs.getString(KEY_PASSWORD, "");
        serverAddress = prefs.getString(KEY_SERVER_ADDRESS, "");
        serverPort = prefs.getInt(KEY_SERVER_PORT, 0);
        countryCode = prefs.getString(KEY_COUNTRY_CODE, "");
        phoneNumber = prefs.getString(KEY_PHONE_NUMBER, "");
        extension = prefs.getString(KEY_EXTENSION, "");
        secret = prefs.getString(KEY_SECRET, "");
        protocolVersion = prefs.getString(KEY_PROTOCOL_VERSION, "");
        edition = prefs.getInt(KEY_EDITION, 0);
        completed = prefs.getBoolean(KEY_COMPLETED, false);
        voicemailCount = prefs.getInt(KEY_VOICEMAIL_COUNT, 0);
        formattedNumber = prefs.getString(KEY_FORMATTED_PHONE_NUMBER, "");
        avatarUri = prefs.getString(KEY_AVATAR_URI, avatarUri);
        sipProxy = prefs.getString(KEY_SIP_PROXY, "");
        // With no stored SIP port the profile uses 5060; getSipPort may add one to it for TLS.
        sipPort = prefs.getInt(KEY_SIP_PORT, 5060);
        name = prefs.getString(KEY_NAME, "");
        departments = prefs.getString(KEY_DEPARTMENTS, departments);
        international = prefs.getString(FIELD_INTERNATIONAL, international);
        jabberId = prefs.getString(FIELD_JABBER_ID, jabberId);
        voicemailNumber = prefs.getString(FIELD_VOICEMAIL_NUMBER, voicemailNumber);
        voicemailTransferNumber = prefs.getString(FIELD_VOICEMAIL_TRANSFER, voicemailTransferNumber);
        mTlsEnabled = prefs.getBoolean(FIELD_GLOCOM_SIP_TLS, false);
        loggedOut = prefs.getBoolean(KEY_LOGGED_OUT, false);
        tenantCode = prefs.getString(KEY_TENANT_CODE, "");
        personalMessage = prefs.getString(KEY_PERSONAL_MESSAGE, personalMessage);
        presence = prefs.getInt(KEY_PRESENCE, presence);
        missedCallCount = prefs.getInt(KEY_MISSED_CALL_COUNT, missedCallCount);
        // A missing phone-number entry gives null here, which deserializePhoneNumbers turns into
        // an empty list.
        phoneNumbers = deserializePhoneNumbers(prefs.getString(KEY_PHONE_NUMBERS, null));
        avatarFileName = prefs.getString(KEY_AVATAR_FILENAME, "");
    }

    /**
     * Obtains Singleton instance for Profile class
     *
     * @param context - {@link Context} is needed to access SharedPreferences
     * @return The single instance of Profile
     */
    public static Profile getInstance(Context context) {
        // The context is used only when the instance is first built; later calls ignore their
        // argument and return the same object.
        if (PROFILE == null) {
            PROFILE = new Profile(context);
        }
        return PROFILE;
    }

    public String getDepartments() {
        return departments;
    }

    public Profile setDepartments(String departments) {
        this.departments = departments;
        return this;
    }

    /**
     * Writes every persisted field in one editor batch. apply() updates the in-memory preferences
     * at once and writes to disk in the background, so the call does not block. Phone numbers are
     * stored as a JSON string through serializePhoneNumbers.
     */
    public void save() {
        prefs.edit()
                .putString(KEY_SSL_PORT, sslPort)
                .putString(KEY_EMAIL, email)
                .putString(KEY_PASSWORD, password)
                .putString(KEY_NAME, name)
                .putString(KEY_SERVER_ADDRESS, serverAddress)
                .putInt(KEY_SERVER_PORT, serverPort)
                .putString(KEY_COUNTRY_CODE, countryCode)
                .putString(KEY_PHONE_NUMBER, phoneNumber)
                .putString(KEY_EXTENSION, extension)
                .putString(KEY_SECRET, secret)
                .putString(KEY_PROTOCOL_VERSION, protocolVersion)
                .putInt(KEY_EDITION, edition)
                .putBoolean(KEY_COMPLETED, completed)
                .putBoolean(KEY_LOGGED_OUT, loggedOut)
                .putString(FIELD_JABBER_ID, jabberId)
                .putString(FIELD_INTERNATIONAL, international)
                .putString(FIELD_VOICEMAIL_NUMBER, voicemailNumber)
                .putString(FIELD_VOICEMAIL_TRANSFER, voicemailTransferNumber)
                .putString(KEY_SIP_PROXY, sipProxy)
                .putInt(KEY_SIP_PORT, sipPort)
                .putString(KEY_AVATAR_URI, avatarUri)
                .putInt(KEY_VOICEMAIL_COUNT, voicemailCount)
                .putString(KEY_FORMATTED_PHONE_NUMBER, formattedNumber)
                .putString(KEY_DEPARTMENTS, departments)
                .putString(KEY_PHONE_NUMBERS, serializePhoneNumbers(phoneNumbers))
                .putString(KEY_EMAIL, email)
                .putString(KEY_TENANT_CODE, tenantCode)
                .putString(KEY_PERSONAL_MESSAGE, personalMessage)
                .putInt(KEY_PRESENCE, presence)
                .putInt(KEY_MISSED_CALL_COUNT, missedCallCount)
                .putString(KEY_AVATAR_FILENAME, avatarFileName)
                .apply();
    }

    public int getMissedCallCount() {
        return missedCallCount;
    }

    public Profile setMissedCallCount(int missedCallCount) {
        this.missedCallCount = missedCallCount;
        return this;
    }

    /**
     * Changes only the in-memory count; save() must follow for the new value to survive a restart.
     */
    public Profile incrementMissedCallsCount() {
        ++this.missedCallCount;
        return this;
    }

    /**
     * Clears credentials and account values in memory and marks the profile as logged out, without
     * writing anything. A following save() persists the cleared state. Email, server address,
     * avatar, departments, phone numbers, SSL port and missed-call count keep their current
     * values.
     */
    public Profile resetOnLogout() {
        password = "";
        serverPort = 0;
        countryCode = "";
        phoneNumber = "";
        extension = "";
        secret = "";
        protocolVersion = "";
        edition = 0;
        completed = false;
        voicemailCount = 0;
        formattedNumber = "";
        sipProxy = "";
        name = "";
        international = "";
        jabberId = "pbxware";
        voicemailNumber = "";
        voicemailTransferNumber = "";
        mTlsEnabled = false;
        // The tenant code is not cleared here. It is reloaded from the last saved value, which
        // drops any unsaved in-memory change but keeps the saved code for the next login.
        tenantCode = prefs.getString(KEY_TENANT_CODE, "");
        loggedOut = true;
        personalMessage = "";
        // Presence goes back to the same ONLINE default a fresh profile starts with.
        presence = Presence.ONLINE;
        return this;
    }

    public int getPresence() {
        return presence;
    }

    public Profile setPresence(int presence) {
        this.presence = presence;
        return this;
    }

    public String getVoicemailNumber() {
        return voicemailNumber;
    }

    public Profile setVoicemailNumber(String voicemailNumber) {
        this.voicemailNumber = voicemailNumber;
        return this;
    }

    public String getName() {
        return name;
    }

    public Profile setName(String name) {
        this.name = name;
        return this;
    }

    public String getVoicemailTransferNumber() {
        return voicemailTransferNumber;
    }

    public void setVoicemailTransferNumber(String voicemailTransferNumber) {
        this.voicemailTransferNumber = voicemailTransferNumber;
    }

    public String getCallForwardingOnNumber() {
        return callForwardingOnNumber;
    }

    public Profile setCallForwardingOnNumber(String callForwardingOnNumber) {
        this.callForwardingOnNumber = callForwardingOnNumber;
        return this;
    }

    public String getCallForwardingOffNumber() {
        return callForwardingOffNumber;
    }

    public Profile setCallForwardingOffNumber(String callForwardingOffNumber) {
        this.callForwardingOffNumber = callForwardingOffNumber;
        return this;
    }

    public String getInternational() {
        return international;
    }

    public Profile setInternational(String international) {
        this.international = international;
        return this;
    }

    public String getJabberId() {
        return jabberId;
    }

    public Profile setJabberId(String jabberId) {
        this.jabberId = jabberId;
        return this;
    }

    public boolean isTlsEnabled() {
        return mTlsEnabled;
    }

    public Profile setTlsEnabled(boolean tlsEnabled) {
        mTlsEnabled = tlsEnabled;
        return this;
    }

    public String getEmail() {
        return email;
    }

    public Profile setEmail(String email) {
        this.email = email;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public Profile setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public Profile setServerAddress(String serverAddress) {
        PROFILE.serverAddress = serverAddress;
        return PROFILE;
    }

    public int getServerPort() {
        return serverPort;
    }

    public Profile setServerPort(int serverPort) {
        PROFILE.serverPort = serverPort;
        return PROFILE;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public Profile setCountryCode(String countryCode) {
        this.countryCode = countryCode;
        return this;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public Profile setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
        return this;
    }

    public String getExtension() {
        return extension;
    }

    public Profile setExtension(String extension) {
        this.extension = extension;
        return this;
    }

    public String getSecret() {
        return secret;
    }

    public Profile setSecret(String secret) {
        this.secret = secret;
        return this;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    public Profile setProtocolVersion(String protocolVersion) {
        this.protocolVersion = protocolVersion;
        return this;
    }

    public int getEdition() {
        return edition;
    }

    public Profile setEdition(int edition) {
        this.edition = edition;
        return this;
    }

    public boolean isCompleted() {
        return completed;
    }

    public Profile setCompleted(boolean completed) {
        this.completed = completed;
        return this;
    }

    /**
     * Exposes the private "profile" store so other code can read keys such as the one returned by
     * getKeyTenantCode.
     */
    public SharedPreferences getPrefs() {
        return prefs;
    }

    /**
     * Swapping the store does not reload the fields already in memory; it affects only later
     * save() calls and the tenant reload in resetOnLogout.
     */
    public void setPrefs(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public Profile setSipRegistrationExpires(int expires) {
        sipRegistrationExpires = expires;
        return this;
    }

    public int getPjsuaAccId() {
        return pjsuaAccId;
    }

    public void setPjsuaAccId(int accId) {
        pjsuaAccId = accId;
    }

    public Profile setVoicemailCount(int count) {
        this.voicemailCount = count;
        return this;
    }

    public int getVoicemailCount() {
        return voicemailCount;
    }

    public Profile setFormattedPhoneNumber(String formattedNumber) {
        this.formattedNumber = formattedNumber;
        return this;
    }

    public String getFormattedNumber() {
        return formattedNumber;
    }

    /**
     * Turns the numeric edition into a display label through the Editions constants. For example,
     * edition 3 gives "Receptionist", and a value outside 0 to 4, such as 7, gives "Unspecified".
     */
    public CharSequence getEditionTitle() {
        String title;
        switch (edition) {
            case Editions.FREE:
                title = "Free";
                break;
            case Editions.BUSINESS:
                title = "Business";
                break;
            case Editions.AGENT:
                title = "Agent";
                break;
            case Editions.RECEPTIONIST:
                title = "Receptionist";
                break;
            case Editions.SUPERVISOR:
                title = "Supervisor";
                break;
            default:
                title = "Unspecified";
        }
        return title;
    }

    public Profile setLoggedOut(boolean loggedOut) {
        this.loggedOut = loggedOut;
        return this;
    }

    public boolean isLoggedOut() {
        return loggedOut;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public Profile setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
        return this;
    }

    /**
     * Lets other code read the tenant code straight from the preference store under the same key
     * that save() uses.
     */
    public static String getKeyTenantCode() {
        return KEY_TENANT_CODE;
    }

    public String getSipProxy() {
        return sipProxy;
    }

    public Profile setSipProxy(String sipProxy) {
        this.sipProxy = sipProxy;
        return this;
    }

    /**
     * A non-empty SIP proxy takes precedence; when the proxy is empty the server address serves as
     * the SIP domain. sipProxy must not be null, since isEmpty is called on it.
     */
    public String getSipDomainAddress() {
        return sipProxy.isEmpty() ? serverAddress : sipProxy;
    }

    public String getAvatarUri() {
        return avatarUri;
    }

    /**
     * Changes only the in-memory URI; save() persists it under KEY_AVATAR_URI.
     */
    public Profile _setAvatarUri(String avatarUri) {
        this.avatarUri = avatarUri;
        return this;
    }

    public Profile setAvatarFileName(String avatarFileName) {
        this.avatarFileName = avatarFileName;
        return this;
    }

    /**
     * Joins tenant code and extension with no separator. For example, tenant "10" and extension
     * "205" give "10205".
     */
    public String getJabberUsername() {
        return tenantCode + extension;
    }

    /**
     * Wraps the SIP username and domain in angle brackets. With the values above and an empty
     * proxy, the result is "<sip:10205+android@" followed by the server address and ">".
     */
    public String getSipAccountId() {
        return "<sip:" + getSipUsername() + "@" + getSipDomainAddress() + ">";
    }

    /**
     * The same joined tenant code and extension as the Jabber username, with "+android" appended.
     * For example, "10" and "205" give "10205+android".
     */
    public String getSipUsername() {
        return tenantCode + extension + "+android";
    }

    public String getPersonalMessage() {
        return personalMessage;
    }

    public Profile setPersonalMessage(String personalMessage) {
        this.personalMessage = personalMessage;
        return this;
    }

    /**
     * Stores the caller's list object as given; changes the caller makes to that list later show
     * up in what save() writes.
     */
    public Profile setPhoneNumbers(List<CountryAndPhoneFragment.PhoneNumber> numbers) {
        this.phoneNumbers = numbers;
        return this;
    }

    public List<CountryAndPhoneFragment.PhoneNumber> getPhoneNumbers() {
        return phoneNumbers;
    }

    /**
     * Builds a JSON array with one object per number, holding "label" and "number" properties, and
     * returns it as text. An empty list gives "[]", which reads back as an empty list.
     */
    private String serializePhoneNumbers(List<CountryAndPhoneFragment.PhoneNumber> numbers) {
        JsonArray jsonNumbers = new JsonArray();

        for (CountryAndPhoneFragment.PhoneNumber num : numbers) {
            JsonObject jsonNum = new JsonObject();
            jsonNum.addProperty("label", num.label);
            jsonNum.addProperty("number", num.phoneNumber);
            jsonNumbers.add(jsonNum);
        }
        return jsonNumbers.toString();
    }

    /**
     * Reverses serializePhoneNumbers. A null input, meaning nothing is stored, gives an empty
     * mutable list.
     */
    private List<CountryAndPhoneFragment.PhoneNumber> deserializePhoneNumbers(String serializedNumbers) {
        List<CountryAndPhoneFragment.PhoneNumber> numbers = new ArrayList<>();

        if (serializedNumbers != null) {
            Gson gson = new Gson();
            // The stored text must parse as a JSON array; each element is expected to be an object
            // with string "number" and "label" properties, as serializePhoneNumbers writes them.
            JsonArray jsonNumbers = gson.fromJson(serializedNumbers, JsonArray.class);
            for (JsonElement elem : jsonNumbers) {
                // The PhoneNumber constructor takes the number first and the label second, which
                // is the reverse of the order the properties are written in.
                numbers.add(new CountryAndPhoneFragment.PhoneNumber(elem.getAsJsonObject().get("number").getAsString(), elem.getAsJsonObject().get("label").getAsString()));
            }
        }
        return numbers;
    }

    public Profile setSipPort(int sipPort) {
        this.sipPort = sipPort;
        return this;
    }

    public int getSipPort() {
        // With TLS enabled the port one above the stored SIP port is reported. For example, a
        // stored 5060 gives 5061 under TLS and 5060 without it.
        return isTlsEnabled() ? sipPort + 1 : sipPort;
    }

    public String getAvatarFileName() {
        return avatarFileName;
    }

    public String getSslPort() {
        return sslPort;
    }

    /**
     * Unlike the other setters, this one persists at once. The save() call also writes every other
     * in-memory change made since the last save.
     */
    public void setSslPort(String sslPort) {
        this.sslPort = sslPort;
        save();
    }

    /**
     * Editions class represents constants for all possible editions.
     */
    public static class Editions {
        /**
         * The numeric codes stored in the edition field; getEditionTitle maps each one to its
         * label.
         */
        public static final int FREE = 0;
        public static final int BUSINESS = 1;
        public static final int AGENT = 2;
        public static final int RECEPTIONIST = 3;
        public static final int SUPERVISOR = 4;
    }

    /**
     * The numeric presence codes held in the presence field; ONLINE is both the starting value and
     * the value resetOnLogout restores.
     */
    public static class Presence {

        public static final int ONLINE = 0;
        public static final int AWAY = 1;
        public static final int OUT_OFF_OFFICE = 2;
        public static final int BUSY = 3;
        public static final int OFFLINE = 4;
    }
}
