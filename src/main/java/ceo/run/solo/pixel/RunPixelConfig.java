/*
 * Resolves pixel settings from BuildConfig, trimming each value and falling back to a fixed
 * default when it is null or blank, and holds the user id set at runtime.
 */
package ceo.run.solo.pixel;

import ceo.run.solo.BuildConfig;

public final class RunPixelConfig {
  /**
   * Volatile so a value set on one thread is seen by readers on others; setUserId stores null as
   * an empty string.
   */
  private static volatile String userId = "";

  private RunPixelConfig() {}

  public static String project() {
    String value = BuildConfig.PIXEL_PROJECT == null ? "" : BuildConfig.PIXEL_PROJECT.trim();
    return value.isEmpty() ? "cpo" : value;
  }

  public static String channel() {
    String value = BuildConfig.PIXEL_CHANNEL == null ? "" : BuildConfig.PIXEL_CHANNEL.trim();
    return value.isEmpty() ? "google_play" : value;
  }

  public static String baseUrl() {
    String value = BuildConfig.PIXEL_ENDPOINT == null ? "" : BuildConfig.PIXEL_ENDPOINT.trim();
    return value.isEmpty() ? "https://beacon.example/pixel.jpg" : value;
  }

  public static String serverId() {
    return "0";
  }

  public static String userId() {
    return userId == null ? "" : userId.trim();
  }

  public static void setUserId(String value) {
    userId = value == null ? "" : value.trim();
  }

  public static boolean enabled() {
    return BuildConfig.PIXEL_ENABLED;
  }
}
