/*
 * Keeps two sets of string flags, capability codes and names of enabled enhanced services, in one
 * shared instance backed by a private SharedPreferences file. getInstance loads both sets once.
 * The setters change only the in-memory sets and return the instance, so calls can be chained, for
 * example getInstance(ctx).setCanFaxReport(true).setCanForwardCall(false).save(). Nothing reaches
 * disk until save commits both sets together. Readers check membership against the constants
 * declared here.
 */
package com.zenvavan.communicatorgo.pw.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Container for Pbxware configuration attributes.
 */
public class PbxwareConfig {

    // Capabilities
    public static final String CALL_FORWARDING = "AC_CF";
    public static final String FAX_REPORT = "FAX_REPORT";
    public static final String BLOCK_CALLER_ID = "AC_BLOCK_CID";

    // Enhanced Services
    public static final String ES_FOLLOW_ME = "follow_me";
    public static final String ES_CALL_FORWARDING = "call_forward";
    public static final String ES_CALL_MONITOR = "call_monitor";
    public static final String ES_PAUSE_REC = "pause_rec";
    public static final String ES_INST_REC = "inst_rec";
    public static final String ES_CALL_PICKUP = "call_pickup";
    public static final String ES_GROUP_HUNT = "group_hunt";
    public static final String ES_CALLER_ID_BLOCKING = "callerid";
    public static final String ES_DND = "dnd";

    // Set keys
    private static final String KEY_CAPABILITIES = "capabilities";
    private static final String KEY_ENABLED_ENHANCED_SERVICES = "enabledEnhancedServices";

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static PbxwareConfig instance = null;

    /**
     * Preferences file name
     */
    private static final String PREFS_FILE = "pbxware_config";

    private SharedPreferences sharedPreferences;

    // *** Values ***
    private Set<String> capabilities, enabledEnhancedServices;

    /**
     * The context from the first call opens the preferences; contexts passed on later calls are
     * ignored.
     */
    public static PbxwareConfig getInstance(Context context) {
        if (instance == null) {
            instance = new PbxwareConfig(context);
        }
        return instance;
    }

    private PbxwareConfig(Context context) {
        sharedPreferences = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // copies, because the sets returned by SharedPreferences must not be modified
        capabilities = new HashSet<String>(sharedPreferences.getStringSet(KEY_CAPABILITIES, new HashSet<String>()));
        enabledEnhancedServices = new HashSet<String>(sharedPreferences.getStringSet(KEY_ENABLED_ENHANCED_SERVICES, new HashSet<String>()));
    }

    public boolean canBlockCallerId() {
        return capabilities.contains(BLOCK_CALLER_ID);
    }

    /**
     * True when the capabilities set holds the call-forwarding code.
     */
    public boolean callForwardCall() {
        return capabilities.contains(CALL_FORWARDING);
    }

    public boolean canFaxReport() {
        return capabilities.contains(FAX_REPORT);
    }

    /**
     * Adds the caller-ID-blocking capability to the in-memory set, or removes it. save() persists
     * it.
     */
    public PbxwareConfig setCanBlockCallerId(boolean canBlockCallerId) {
        if (canBlockCallerId) {
            capabilities.add(BLOCK_CALLER_ID);
        } else {
            capabilities.remove(BLOCK_CALLER_ID);
        }
        return this;
    }

    public PbxwareConfig setCanForwardCall(boolean canForwardCall) {
        if (canForwardCall) {
            capabilities.add(CALL_FORWARDING);
        } else {
            capabilities.remove(CALL_FORWARDING);
        }
        return this;
    }

    public PbxwareConfig setCanFaxReport(boolean canFaxReport) {
        if (canFaxReport) {
            capabilities.add(FAX_REPORT);
        } else {
            capabilities.remove(FAX_REPORT);
        }
        return this;
    }


    /**
     * Keeps the caller's set itself, not a copy, so later changes to that set show through here
     * and in the next save. A null set makes isEnhancedServiceEnabled throw.
     */
    public PbxwareConfig setEnabledEnhancedServices(Set<String> services) {
        enabledEnhancedServices = services;
        return this;
    }


    /**
     * commit writes synchronously and rewrites both sets every time, even if only one changed.
     */
    public void save() {
        sharedPreferences.edit()
                .putStringSet(KEY_CAPABILITIES,capabilities)
                .putStringSet(KEY_ENABLED_ENHANCED_SERVICES,enabledEnhancedServices)
                .commit();
    }

    /**
     * Pass one of the ES_ constants; the check is an exact, case-sensitive string match.
     */
    public boolean isEnhancedServiceEnabled(String serviceName){
        return enabledEnhancedServices.contains(serviceName);
    }
}
