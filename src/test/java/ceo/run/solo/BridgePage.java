package ceo.run.solo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the page's part: posts a message to the web view's androidBridge as Capacitor's page
 * script does, and waits for the bridge's answer to the page.
 */
final class BridgePage {
  private static int nextCallbackId = 1;

  private BridgePage() {}

  /** Returns the window.Capacitor.fromNative(...) call that answers the message. */
  static String post(Activity activity, String message) throws Exception {
    String callbackId = String.valueOf(nextCallbackId++);
    JSONObject json = new JSONObject(message).put("callbackId", callbackId).put("type", "message");
    ShadowWebView page = shadowOf((WebView) activity.findViewById(com.getcapacitor.android.R.id.webview));
    ((MessageHandler) page.getJavascriptInterface("androidBridge")).postMessage(json.toString());
    // The plugin runs on Capacitor's own thread and answers through webView.post.
    for (int i = 0; i < 1000; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      String answer = page.getLastEvaluatedJavascript();
      if (answer != null && answer.contains("\"callbackId\":\"" + callbackId + "\"")) return answer;
      Thread.sleep(5);
    }
    throw new AssertionError("no answer to " + json);
  }
}
