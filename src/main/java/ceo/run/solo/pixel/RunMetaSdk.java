package ceo.run.solo.pixel;

import android.content.Context;
import android.util.Log;

import ceo.run.solo.BuildConfig;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reaches the Meta (Facebook) SDK only through reflection, so nothing here needs it at compile
 * time.
 */
public final class RunMetaSdk {
  private static final String TAG = "RunMetaSdk";
  private static final AtomicBoolean INITIALIZED = new AtomicBoolean(false);

  private RunMetaSdk() {}

  public static void initialize(Context context) {
    String appId = BuildConfig.META_APP_ID == null ? "" : BuildConfig.META_APP_ID.trim();
    if (context == null || !BuildConfig.META_ENABLED || appId.isEmpty()) return;
    // The SDK is set up at most once per process.
    if (!INITIALIZED.compareAndSet(false, true)) return;
    try {
      Class<?> sdkClass = Class.forName("com.facebook.FacebookSdk");
      sdkClass.getMethod("setApplicationId", String.class).invoke(null, appId);
      sdkClass.getMethod("setClientToken", String.class).invoke(null, BuildConfig.META_CLIENT_TOKEN);
      sdkClass.getMethod("sdkInitialize", Context.class).invoke(null, context.getApplicationContext());
    } catch (Throwable error) {
      Log.w(TAG, "initialize failed type=" + error.getClass().getSimpleName());
    }
  }
}
