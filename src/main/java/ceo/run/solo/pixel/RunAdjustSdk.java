/*
 * Starts the Adjust SDK through reflection, so the app runs whether or not that library is
 * bundled, and forwards purchase events to it. initialize builds an AdjustConfig from the
 * build-time token and environment, attaches a dynamic-proxy attribution listener, and calls
 * Adjust.initSdk; only after that succeeds does the started flag let track send events. When
 * attribution arrives, the proxy handler copies its public fields into RunDeviceIdentity's stored
 * preferences and then asks RunPixelTracker to resend client info. Every reflective step catches
 * Throwable and logs only the error's class name.
 */
package ceo.run.solo.pixel;

import android.content.Context;
import android.util.Log;

import ceo.run.solo.BuildConfig;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public final class RunAdjustSdk {
  private static final String TAG = "RunAdjustSdk";
  /**
   * Set on the first call with a non-null context, before the enabled and token checks, so a
   * disabled or failed start is not retried in this process.
   */
  private static final AtomicBoolean INITIALIZED = new AtomicBoolean(false);
  /**
   * Holds the tokens of one-shot events already sent; track reads and writes it only while holding
   * its monitor.
   */
  private static final Set<String> TRACKED_ONE_SHOT = new HashSet<>();
  /**
   * Written only after initSdk returns; volatile so track calls on other threads see it.
   */
  private static volatile boolean started = false;

  private RunAdjustSdk() {}

  public static void initialize(Context context) {
    if (context == null) return;
    if (!INITIALIZED.compareAndSet(false, true)) return;
    String appToken = BuildConfig.ADJUST_APP_TOKEN == null ? "" : BuildConfig.ADJUST_APP_TOKEN.trim();
    // With the flag off or a blank token, started stays false and every later track call returns
    // early.
    if (!BuildConfig.ADJUST_ENABLED || appToken.isEmpty()) return;
    try {
      Context appContext = context.getApplicationContext();
      Class<?> configClass = Class.forName("com.adjust.sdk.AdjustConfig");
      Object config = configClass.getConstructor(Context.class, String.class, String.class)
          .newInstance(appContext, appToken, BuildConfig.ADJUST_ENVIRONMENT);
      // The listener goes onto the config before the config is passed to initSdk; a bind failure
      // is only logged and initialization carries on.
      bindAttributionListener(appContext, configClass, config);
      Class.forName("com.adjust.sdk.Adjust").getMethod("initSdk", configClass).invoke(null, config);
      started = true;
    } catch (Throwable error) {
      Log.w(TAG, "initialize failed type=" + error.getClass().getSimpleName());
    }
  }

  public static void trackPurchase(Context context) {
    // Not one-shot, so each call sends an event as long as the purchase token is set.
    track(context, BuildConfig.ADJUST_TOKEN_PURCHASE, "purchase", false);
  }

  private static void bindAttributionListener(Context context, Class<?> configClass, Object config) {
    try {
      Class<?> listenerClass = Class.forName("com.adjust.sdk.OnAttributionChangedListener");
      // The proxy implements the listener interface from the SDK's own class loader, and every
      // call on it goes to AttributionHandler.
      Object listener = Proxy.newProxyInstance(
          listenerClass.getClassLoader(), new Class<?>[] { listenerClass }, new AttributionHandler(context));
      configClass.getMethod("setOnAttributionChangedListener", listenerClass).invoke(config, listener);
    } catch (Throwable error) {
      Log.w(TAG, "attribution listener bind failed type=" + error.getClass().getSimpleName());
    }
  }

  // Keeps only [A-Za-z0-9_-]; falls back to "unknown" when nothing remains.
  private static String safeLabel(String value) {
    if (value == null || value.isEmpty()) return "unknown";
    StringBuilder builder = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      // Example: "in-app purchase!" keeps letters, digits and the hyphen and becomes
      // "in-apppurchase".
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-') {
        builder.append(c);
      }
    }
    return builder.length() == 0 ? "unknown" : builder.toString();
  }

  private static void track(Context context, String tokenValue, String name, boolean oneShot) {
    // Sends only once initialize has started the SDK, and only for a token.
    String token = tokenValue == null ? "" : tokenValue.trim();
    if (!started || token.isEmpty()) return;
    synchronized (TRACKED_ONE_SHOT) {
      // A one-shot event goes at most once per process.
      if (oneShot && !TRACKED_ONE_SHOT.add(token)) return;
    }
    try {
      Class<?> eventClass = Class.forName("com.adjust.sdk.AdjustEvent");
      // The event is built from the trimmed token; a missing SDK class or a failed call lands in
      // the catch and is logged, not thrown.
      Object event = eventClass.getConstructor(String.class).newInstance(token);
      Class.forName("com.adjust.sdk.Adjust").getMethod("trackEvent", eventClass).invoke(null, event);
      Log.i(TAG, "event sent name=" + safeLabel(name));
    } catch (Throwable error) {
      Log.w(TAG, "event failed name=" + safeLabel(name) + " type=" + error.getClass().getSimpleName());
    }
  }

  private static final class AttributionHandler implements InvocationHandler {
    private final Context appContext;

    AttributionHandler(Context appContext) {
      this.appContext = appContext;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
      // Only onAttributionChanged with at least one argument is handled; any other call on the
      // proxy returns null.
      if (!"onAttributionChanged".equals(method.getName()) || args == null || args.length == 0) {
        return null;
      }
      try {
        // A null attribution argument makes getClass throw, which the catch below logs.
        Object value = args[0];
        Class<?> type = value.getClass();
        RunDeviceIdentity.storeAdjustAttribution(
            appContext,
            readField(type, value, "adid"),
            readField(type, value, "trackerToken"),
            readField(type, value, "trackerName"),
            readField(type, value, "clickLabel"),
            readField(type, value, "network"),
            readField(type, value, "campaign"),
            readField(type, value, "adgroup"),
            readField(type, value, "creative"));
        Log.i(TAG, "attribution stored");
        // Resend client info now that attribution is stored.
        RunPixelTracker.trackClientInfo(appContext);
      } catch (Throwable ignored) {
        Log.w(TAG, "attribution handle failed");
      }
      return null;
    }

    /**
     * Reads a public field by name; a missing field, an access failure or a null value all give an
     * empty string, which storeAdjustAttribution then treats as removing that key.
     */
    private static String readField(Class<?> type, Object target, String name) {
      try {
        Object value = type.getField(name).get(target);
        return value == null ? "" : String.valueOf(value).trim();
      } catch (Throwable ignored) {
        return "";
      }
    }
  }
}
