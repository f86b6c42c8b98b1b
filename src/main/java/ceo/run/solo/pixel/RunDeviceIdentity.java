/*
 * Supplies device and attribution identifiers for tracking, most of them kept in the private
 * run_pixel_identity preferences. uuid derives a stable 32-hex-character id by hashing a
 * namespaced ANDROID_ID, or, when that is unusable, a random seed generated once and persisted in
 * the same preferences. prefetch fills an in-memory advertising-id cache from a background thread,
 * so gpsAdId returns an empty string until that fetch succeeds. storeAdjustAttribution writes the
 * Adjust attribution fields, and the matching getters read them back trimmed, with an empty string
 * for absent keys or a null context.
 */
package ceo.run.solo.pixel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

public final class RunDeviceIdentity {
  private static final String TAG = "RunDeviceIdentity";
  private static final String PREFS = "run_pixel_identity";
  /**
   * Prefix of every hashed input; changing it changes every derived uuid.
   */
  private static final String UUID_NAMESPACE = "run.pixel.uuid.android.v2:";

  private static final String FALLBACK_UUID_KEY = "fallbackUuid";
  private static final String ADJUST_ADID_KEY = "adjustADID";
  private static final String ADJUST_TRACKER_TOKEN_KEY = "adjustTrackerToken";
  private static final String ADJUST_TRACKER_NAME_KEY = "adjustTrackerName";
  private static final String ADJUST_LABEL_KEY = "adjustLabel";
  private static final String ADJUST_NETWORK_NAME_KEY = "network_name";
  private static final String ADJUST_CAMPAIGN_NAME_KEY = "campaign_name";
  private static final String ADJUST_ADGROUP_NAME_KEY = "adgroup_name";
  private static final String ADJUST_CREATIVE_NAME_KEY = "creative_name";

  /**
   * Empty until the prefetch task stores a usable id; nothing in this class resets it afterward.
   */
  private static final AtomicReference<String> GPS_ADID = new AtomicReference<>("");
  /**
   * Set before the task is submitted; once true, later prefetch calls return without fetching,
   * even if the first fetch came back empty.
   */
  private static volatile boolean gpsFetchStarted = false;

  private RunDeviceIdentity() {}

  public static String uuid(Context context) {
    if (context == null) {
      // Without a context nothing can be read or persisted, so the id is hashed from a fresh
      // random seed and differs on each such call.
      return fallbackUuid32(null);
    }
    String androidId = androidId(context);
    // A blank, all-zero or dash-only ANDROID_ID is rejected here and the persisted fallback seed
    // is used instead.
    if (isUsableIdentifier(androidId)) {
      // The kind label is part of the hash input, which keeps this path's input distinct from the
      // fallback path's "fallback:" input.
      return uuid32FromIdentifier("androidId", androidId);
    }
    return fallbackUuid32(context);
  }

  public static String androidId(Context context) {
    if (context == null) return "";
    try {
      String value = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
      return value == null ? "" : value.trim();
    } catch (Throwable ignored) {
      Log.w(TAG, "androidId read failed");
      return "";
    }
  }

  /**
   * Starts a one-time background fetch of the advertising id and caches a
   * non-empty result for {@link #gpsAdId(Context)}.
   */
  public static void prefetch(Context context) {
    if (context == null || gpsFetchStarted) return;
    gpsFetchStarted = true;
    // The application context is captured so the background task does not hold on to an activity.
    final Context appContext = context.getApplicationContext();
    // The advertising id call blocks, so it runs on a background thread that ends after it.
    ExecutorService executor = Executors.newSingleThreadExecutor();
    executor.execute(() -> {
      String value = fetchGpsAdIdBlocking(appContext);
      if (value != null && !value.trim().isEmpty()) {
        GPS_ADID.set(value.trim());
      }
    });
    // shutdown lets the queued task finish and then releases the thread; it does not wait for the
    // result.
    executor.shutdown();
  }

  public static String gpsAdId(Context context) {
    return GPS_ADID.get();
  }

  private static String fetchGpsAdIdBlocking(Context context) {
    try {
      // Looked up by reflection so the app runs without the Play services ads library; any failure
      // on this path gives an empty string.
      Class<?> clientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
      Method getInfo = clientClass.getMethod("getAdvertisingIdInfo", Context.class);
      Object info = getInfo.invoke(null, context);
      if (info == null) return "";
      Method getId = info.getClass().getMethod("getId");
      Object id = getId.invoke(info);
      String val = id == null ? "" : String.valueOf(id).trim();
      // An all-zero or blank id counts as unusable and gives an empty string, so the cache is left
      // untouched.
      if (val.isEmpty() || !isUsableIdentifier(val)) return "";
      return val;
    } catch (Throwable ignored) {
      return "";
    }
  }

  public static String adjustAdId(Context context) {
    return attributionValue(context, ADJUST_ADID_KEY);
  }

  public static void storeAdjustAttribution(
      Context context,
      String adid,
      String trackerToken,
      String trackerName,
      String label,
      String networkName,
      String campaignName,
      String adgroupName,
      String creativeName) {
    if (context == null) return;
    Context appContext = context.getApplicationContext();
    // All eight fields go through one editor and are applied together, so a blank value removes
    // its key instead of leaving an older attribution's value behind.
    SharedPreferences.Editor editor = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
    putOrRemove(editor, ADJUST_ADID_KEY, adid);
    putOrRemove(editor, ADJUST_TRACKER_TOKEN_KEY, trackerToken);
    putOrRemove(editor, ADJUST_TRACKER_NAME_KEY, trackerName);
    putOrRemove(editor, ADJUST_LABEL_KEY, label);
    putOrRemove(editor, ADJUST_NETWORK_NAME_KEY, networkName);
    putOrRemove(editor, ADJUST_CAMPAIGN_NAME_KEY, campaignName);
    putOrRemove(editor, ADJUST_ADGROUP_NAME_KEY, adgroupName);
    putOrRemove(editor, ADJUST_CREATIVE_NAME_KEY, creativeName);
    // apply writes to disk asynchronously, but getters called right after read the new values from
    // the in-memory preferences.
    editor.apply();
  }

  public static String adjustTrackerToken(Context context) {
    return attributionValue(context, ADJUST_TRACKER_TOKEN_KEY);
  }

  public static String adjustTrackerName(Context context) {
    return attributionValue(context, ADJUST_TRACKER_NAME_KEY);
  }

  public static String adjustLabel(Context context) {
    return attributionValue(context, ADJUST_LABEL_KEY);
  }

  public static String networkName(Context context) {
    return attributionValue(context, ADJUST_NETWORK_NAME_KEY);
  }

  public static String campaignName(Context context) {
    return attributionValue(context, ADJUST_CAMPAIGN_NAME_KEY);
  }

  public static String adgroupName(Context context) {
    return attributionValue(context, ADJUST_ADGROUP_NAME_KEY);
  }

  public static String creativeName(Context context) {
    return attributionValue(context, ADJUST_CREATIVE_NAME_KEY);
  }

  public static String language() {
    return Locale.getDefault().toLanguageTag();
  }

  public static String deviceModel() {
    // Example: manufacturer "Acme" and model "X1" give "Acme X1"; when either is blank only the
    // other is returned.
    String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim();
    String model = Build.MODEL == null ? "" : Build.MODEL.trim();
    if (manufacturer.isEmpty()) return model;
    if (model.isEmpty()) return manufacturer;
    return manufacturer + " " + model;
  }

  public static String osVersion() {
    return Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE.trim();
  }

  private static void putOrRemove(SharedPreferences.Editor editor, String key, String value) {
    // Null or whitespace-only values remove the key rather than storing an empty string.
    String normalized = value == null ? "" : value.trim();
    if (normalized.isEmpty()) {
      editor.remove(key);
      return;
    }
    editor.putString(key, normalized);
  }

  private static String attributionValue(Context context, String key) {
    if (context == null) return "";
    SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    String value = prefs.getString(key, "");
    return value == null ? "" : value.trim();
  }

  /**
   * Rejects null, blank, and values made only of dashes and zeros; for example "0000-0000" is
   * unusable while "0000-0001" is usable.
   */
  static boolean isUsableIdentifier(String value) {
    if (value == null) return false;
    String trimmed = value.trim();
    if (trimmed.isEmpty()) return false;
    String compact = trimmed.replace("-", "");
    if (compact.isEmpty()) return false;
    for (int i = 0; i < compact.length(); i++) {
      if (compact.charAt(i) != '0') return true;
    }
    return false;
  }

  static String uuid32FromIdentifier(String kind, String value) {
    if (!isUsableIdentifier(value)) return "";
    String trimmedKind = kind == null ? "" : kind.trim();
    // Hash input is namespace, kind, a colon and the trimmed value; a null or blank kind is
    // replaced by "unknown".
    return sha256Hex32(UUID_NAMESPACE + (trimmedKind.isEmpty() ? "unknown" : trimmedKind) + ":" + value.trim());
  }

  private static String fallbackUuid32(Context context) {
    String fallback = persistentFallbackSeed(context);
    // persistentFallbackSeed returns a saved seed when it has a context, so with a context the id
    // stays the same across launches once that seed is stored.
    return sha256Hex32(UUID_NAMESPACE + "fallback:" + (isUsableIdentifier(fallback) ? fallback : UUID.randomUUID().toString().replace("-", "")));
  }

  private static String persistentFallbackSeed(Context context) {
    if (context == null) return UUID.randomUUID().toString().replace("-", "");
    SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    String existing = prefs.getString(FALLBACK_UUID_KEY, "");
    // A stored seed that is blank or all zeros is replaced with a newly generated one.
    if (isUsableIdentifier(existing)) return existing.trim();
    String generated = UUID.randomUUID().toString().replace("-", "");
    // The seed is saved as the random UUID's 32 hex characters with the dashes removed.
    prefs.edit().putString(FALLBACK_UUID_KEY, generated).apply();
    return generated;
  }

  private static String sha256Hex32(String input) {
    String full = sha256Hex(input);
    // SHA-256 gives 64 hex characters and the first 32 are kept; if hashing failed, the empty
    // result gives an empty id.
    return full.length() < 32 ? "" : full.substring(0, 32);
  }

  private static String sha256Hex(String input) {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] bytes = digest.digest(input.getBytes(StandardCharsets.UTF_8));
      StringBuilder builder = new StringBuilder(bytes.length * 2);
      // Masking with 0xff prints each byte as two unsigned hex digits; for example byte -1 becomes
      // "ff".
      for (byte b : bytes) builder.append(String.format(Locale.US, "%02x", b & 0xff));
      return builder.toString();
    } catch (Throwable ignored) {
      Log.w(TAG, "sha256 failed");
      return "";
    }
  }
}
