package dev.brivavan.tsundoku.tv;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "dev.example.tsundoku.app";
    public static final String BUILD_TYPE = "release";

    public static final String FLAVOR = "mobile";
    public static final int VERSION_CODE = 2026112100;
    public static final String VERSION_NAME = "2026.11.21";

    public static final String UPDATES_URL = "https://dl.tsundoku.example";

    public static final String FORM = "mobile";
}
