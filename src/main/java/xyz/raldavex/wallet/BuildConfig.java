package xyz.raldavex.wallet;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "xyz.raldavex.wallet";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.13.8";
    public static final int VERSION_CODE = 80;
}
