package com.sytalor.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.sytalor.app";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.5.125";
    public static final int VERSION_CODE = 15125;
    public static final String UTSVersion = "38313746423131";
    public static final String OAK = "YOUR_APP_KEY";
}
