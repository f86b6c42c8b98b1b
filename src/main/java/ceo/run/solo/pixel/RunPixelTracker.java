/*
 * Builds the query parameters for an analytics pixel and queues it for sending. Both public entry
 * points return at once when RunPixelConfig.enabled() is false. Otherwise they start from the
 * shared params map, which holds project, channel, server, user, device uuid and the five event
 * fields, and hand that map to send. trackClientInfo first adds device, app-version and
 * attribution fields to the map. Because SENDER has a single thread, queued pixels go out one at a
 * time in the order they were queued.
 */
package ceo.run.solo.pixel;

import android.content.Context;
import android.util.Log;

import ceo.run.solo.BuildConfig;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends each pixel as an HTTP GET of RunPixelConfig.baseUrl() with URL-encoded query parameters.
 * The values are read on the caller's thread and sent on one background thread; a failed send is
 * logged and dropped.
 */
public final class RunPixelTracker {
  private static final String TAG = "RunPixelTracker";
  /**
   * Applies separately to connecting and to each read, so a stalled beacon can hold the sender
   * thread for about ten seconds per phase and delay every later pixel.
   */
  private static final int TIMEOUT_MS = 10_000;
  private static final ExecutorService SENDER = Executors.newSingleThreadExecutor();

  private RunPixelTracker() {}

  public static void track(
      Context context, String eventType, String eventSubType, String eventAction, String subId, String source) {
    if (!RunPixelConfig.enabled()) return;
    send(params(context, eventType, eventSubType, eventAction, subId, source));
  }

  /**
   * One Lifecycle/ClientInfo/Snapshot pixel with the device, app version and stored attribution.
   */
  public static void trackClientInfo(Context context) {
    if (!RunPixelConfig.enabled()) return;
    Map<String, String> params = params(context, "Lifecycle", "ClientInfo", "Snapshot", "", "");
    params.put("language", RunDeviceIdentity.language());
    params.put("deviceModel", RunDeviceIdentity.deviceModel());
    params.put("osVersion", RunDeviceIdentity.osVersion());
    params.put("appVersion", BuildConfig.VERSION_NAME);
    params.put("gpsAdId", RunDeviceIdentity.gpsAdId(context));
    params.put("adjustADID", RunDeviceIdentity.adjustAdId(context));
    params.put("adjustTrackerToken", RunDeviceIdentity.adjustTrackerToken(context));
    params.put("adjustTrackerName", RunDeviceIdentity.adjustTrackerName(context));
    params.put("adjustLabel", RunDeviceIdentity.adjustLabel(context));
    params.put("network_name", RunDeviceIdentity.networkName(context));
    params.put("campaign_name", RunDeviceIdentity.campaignName(context));
    params.put("adgroup_name", RunDeviceIdentity.adgroupName(context));
    params.put("creative_name", RunDeviceIdentity.creativeName(context));
    send(params);
  }

  private static Map<String, String> params(
      Context context, String eventType, String eventSubType, String eventAction, String subId, String source) {
    // Insertion order fixes the query order: the ten common keys come first, then the client-info
    // keys in the order they are put.
    Map<String, String> params = new LinkedHashMap<>();
    params.put("project", RunPixelConfig.project());
    params.put("channel", RunPixelConfig.channel());
    params.put("serverId", RunPixelConfig.serverId());
    params.put("userId", RunPixelConfig.userId());
    params.put("uuid", RunDeviceIdentity.uuid(context));
    params.put("eventType", eventType);
    params.put("eventSubType", eventSubType);
    params.put("eventAction", eventAction);
    params.put("subId", subId);
    params.put("source", source);
    return params;
  }

  private static void send(Map<String, String> params) {
    final String baseUrl = RunPixelConfig.baseUrl();
    SENDER.execute(() -> {
      HttpURLConnection connection = null;
      try {
        StringBuilder url = new StringBuilder(baseUrl);
        // The first pair gets '?' and each later one '&', so baseUrl is expected to carry no query
        // of its own.
        char separator = '?';
        for (Map.Entry<String, String> param : params.entrySet()) {
          String value = param.getValue() == null ? "" : param.getValue();
          // Null values go out as empty, keys are appended unencoded, and values are form-encoded
          // as UTF-8, so "a b & c=d" becomes a+b+%26+c%3Dd.
          url.append(separator).append(param.getKey()).append('=').append(URLEncoder.encode(value, "UTF-8"));
          separator = '&';
        }
        connection = (HttpURLConnection) new URL(url.toString()).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // The response is read to its end and dropped.
        try (InputStream body = connection.getInputStream()) {
          byte[] buffer = new byte[1024];
          while (body.read(buffer) != -1) {}
        }
      } catch (Throwable error) {
        // Catching Throwable means even an Error leaves the sender thread free for the next pixel;
        // an HTTP error status surfaces here as an IOException from getInputStream.
        Log.w(TAG, "send failed type=" + error.getClass().getSimpleName());
      } finally {
        if (connection != null) connection.disconnect();
      }
    });
  }
}
