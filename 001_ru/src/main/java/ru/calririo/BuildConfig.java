package ru.calririo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ru.calririo";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 720;
    public static final String VERSION_NAME = "2.1.6";
    public static final String BASE_URL = "http://www.portal.example/api/mobile/";
    public static final String AUTH_LOGIN = "";
    public static final String AUTH_PASSWORD = "";
    public static final boolean AUTH_REQUIRED = false;
}
