package de.obsavel.savechat;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.obsavel.savechat";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 36;
  public static final String VERSION_NAME = "2.6.7";
  public static final String SERVER_URL = "https://messenger.example";
  public static final String TURN_PASSWORD = "";
  public static final String TURN_URL = "turn:203.0.113.10:3478";
  public static final String TURN_USER = "";
}
