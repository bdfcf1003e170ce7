package com.calrivio.android;

/**
 * Build configuration constants.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.calrivio.android";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "0.2.0";
    public static final String ARCORE_API_KEY = "YOUR_ARCORE_API_KEY";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
