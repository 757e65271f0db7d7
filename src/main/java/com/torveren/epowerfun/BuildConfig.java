package com.torveren.epowerfun;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.torveren.epowerfun";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 43;
    public static final String VERSION_NAME = "1.5.3";
}
