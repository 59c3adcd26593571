package com.dravadex.terminal;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.dravadex.terminal";
    public static final boolean AUTO_TEST = false;
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 55;
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String VERSION_NAME = "1.0.202608201203";
}
