package com.mivitix.matcher.sample;

public final class BuildConfig {
    public static final String MATCHER_BASE_URL = System.getProperty("matcher.baseUrl", "https://matcher.example");

    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.mivitix.matcher.sample";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "1.0";
    public static final int VERSION_CODE = 1;
}
