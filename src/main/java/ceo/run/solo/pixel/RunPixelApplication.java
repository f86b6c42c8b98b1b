/*
 * Starts identity prefetch and the Adjust and Meta SDKs when the process starts, sends one
 * cold-start open event plus a client info snapshot, and then reports foreground and background
 * transitions. A lifecycle callback counts started activities; the first time the app comes to the
 * foreground sends nothing extra, while later returns send AppForeground. When the count drops to
 * zero, an AppBackground event is scheduled on the main thread after a short delay and cancelled
 * if any activity starts first, so moving between activities does not report a background.
 */
package ceo.run.solo.pixel;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;

public class RunPixelApplication extends Application {
  /**
   * Read and written only from lifecycle callbacks and the main-thread handler, so these plain
   * fields are used from the main thread alone.
   */
  private int startedActivities = 0;
  private boolean inForeground = false;
  private boolean firstForegroundSeen = false;
  private final AtomicBoolean coldOpenFired = new AtomicBoolean(false);
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private Runnable pendingBackground = null;

  @Override
  public void onCreate() {
    super.onCreate();
    RunDeviceIdentity.prefetch(this);
    RunAdjustSdk.initialize(this);
    RunMetaSdk.initialize(this);
    // The flag keeps the cold-start open event and client info snapshot to a single send.
    if (coldOpenFired.compareAndSet(false, true)) {
      RunPixelTracker.track(this, "Lifecycle", "AppOpen", "Open", "cold_start", "");
      // Send a client info snapshot on cold start.
      RunPixelTracker.trackClientInfo(this);
    }
    registerActivityLifecycleCallbacks(new ForegroundTracker());
  }

  private final class ForegroundTracker implements ActivityLifecycleCallbacks {
    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override public void onActivityStarted(Activity activity) {
      startedActivities += 1;
      if (pendingBackground != null) {
        mainHandler.removeCallbacks(pendingBackground);
        pendingBackground = null;
      }
      // Only the move into the foreground gets past here; further activities starting while
      // already in the foreground are ignored.
      if (startedActivities < 1 || inForeground) return;
      inForeground = true;
      // The first foreground after launch is already covered by the cold-start AppOpen, so that
      // time it only sets the flag.
      if (firstForegroundSeen) {
        RunPixelTracker.track(RunPixelApplication.this, "Lifecycle", "AppForeground", "Resume", "", "");
      } else {
        firstForegroundSeen = true;
      }
    }

    @Override public void onActivityResumed(Activity activity) {}
    @Override public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {
      // Clamped at zero so an unmatched stop cannot make the count negative.
      startedActivities = Math.max(0, startedActivities - 1);
      if (startedActivities != 0 || !inForeground) return;
      // Debounce: report the background event only if no activity starts again
      // within the delay; onActivityStarted cancels this runnable.
      if (pendingBackground != null) mainHandler.removeCallbacks(pendingBackground);
      pendingBackground = () -> {
        pendingBackground = null;
        // State is checked again when the delay ends; with the 700 ms delay, an activity started
        // 300 ms after the last stop cancels this runnable and no background event is sent.
        if (startedActivities == 0 && inForeground) {
          inForeground = false;
          RunPixelTracker.track(RunPixelApplication.this, "Lifecycle", "AppBackground", "Background", "", "");
        }
      };
      mainHandler.postDelayed(pendingBackground, BACKGROUND_DEBOUNCE_MS);
    }

    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    @Override public void onActivityDestroyed(Activity activity) {}
  }

  // Delay before the app is reported as backgrounded.
  private static final long BACKGROUND_DEBOUNCE_MS = 700L;
}
