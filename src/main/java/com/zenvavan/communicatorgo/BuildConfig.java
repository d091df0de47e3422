package com.zenvavan.communicatorgo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean(null);
    public static final String APPLICATION_ID = "com.zenvavan.glocom";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 70;
    public static final String VERSION_NAME = "1.2";
    // Fields from build type: release
    public static final boolean CRASHLYTICS_LOG = true;
    public static final boolean FILE_LOG = false;
    public static final boolean LOGCAT_LOG = false;
}
