package com.alderix.and.merge_football_manager_soccer;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.alderix.and.merge_football_manager_soccer";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 10501;
    public static final String VERSION_NAME = "01.05.01";
}
