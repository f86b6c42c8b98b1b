package ceo.run.solo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "ceo.run.solo";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "direct";
  public static final int VERSION_CODE = 1587;
  public static final String VERSION_NAME = "0.1.0+834851a1";
  public static final String META_APP_ID = "";
  public static final String META_CLIENT_TOKEN = "";
  public static final boolean PIXEL_ENABLED = true;
  public static final String PIXEL_CHANNEL = "google_play";
  public static final String PIXEL_PROJECT = "coder";
  public static final String PIXEL_ENDPOINT = "${pixel.endpoint}";
  public static final boolean META_ENABLED = false;
  public static final boolean ADJUST_ENABLED = false;
  public static final String ADJUST_APP_TOKEN = "";
  public static final String ADJUST_TOKEN_PURCHASE = "";
  public static final String ADJUST_ENVIRONMENT = "production";
}
