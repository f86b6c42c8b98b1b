package ceo.run.solo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app under Robolectric, its Android host here, and plays the page and the user from the
 * steps file given as -Dsteps (README). Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class RunPixelStart {
  @Test
  public void start() throws Exception {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    WebView webView = activity.findViewById(com.getcapacitor.android.R.id.webview);
    System.out.println("loaded " + shadowOf(webView).getLastLoadedUrl());
    for (String step : Files.readAllLines(Paths.get(System.getProperty("steps")))) {
      try {
        if (step.startsWith("{")) {
          System.out.println(BridgePage.post(activity, step));
        } else if (step.equals("background")) {
          controller.pause().stop();
        } else if (step.equals("foreground")) {
          // On this SDK, restart starts the activity too.
          controller.restart().resume();
        } else if (step.matches("wait \\d+")) {
          shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(step.substring(5))));
        } else {
          System.out.println("error: unknown step: " + step);
        }
      } catch (Exception error) {
        System.out.println("error: " + error.getClass().getSimpleName() + ": " + step);
      }
    }
    // Gives the pixels still being sent a moment.
    Thread.sleep(1000);
  }
}
