/*
 * Checks, against the shared PixelSink, the pixels the app sends on its own at cold start, across
 * background and foreground, and for page calls through the Capacitor bridge. Each test looks
 * pixels up by the device uuid plus event fields and waits for them, since they arrive from the
 * tracker's background thread.
 */
package ceo.run.solo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import ceo.run.solo.pixel.RunDeviceIdentity;
import ceo.run.solo.pixel.RunPixelApplication;
import ceo.run.solo.pixel.RunPixelTracker;

import java.time.Duration;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The app's jobs, with the Application and MainActivity as Robolectric starts them from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class RunPixelAppTest {
  private static PixelSink sink;

  @BeforeClass
  public static void startSink() throws Exception {
    // Returns the sink that is already running if another test class in this JVM started it.
    sink = PixelSink.start();
  }

  @Test
  public void coldStartSendsOpenAndClientInfo() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    String uuid = RunDeviceIdentity.uuid(app);
    Map<String, String> open = sink.await("uuid", uuid, "eventSubType", "AppOpen");
    // The joined fields read eventType/eventAction/subId/source/project/channel/serverId/userId,
    // so the empty source gives the double slash and the empty userId gives the trailing one.
    assertEquals("Lifecycle/Open/cold_start//coder/google_play/0/",
        String.join("/", open.get("eventType"), open.get("eventAction"), open.get("subId"), open.get("source"),
            open.get("project"), open.get("channel"), open.get("serverId"), open.get("userId")));
    Map<String, String> info = sink.await("uuid", uuid, "eventSubType", "ClientInfo");
    assertEquals("Snapshot", info.get("eventAction"));
    assertEquals(BuildConfig.VERSION_NAME, info.get("appVersion"));
    assertEquals(RunDeviceIdentity.language(), info.get("language"));
    assertEquals(RunDeviceIdentity.deviceModel(), info.get("deviceModel"));
    assertEquals(RunDeviceIdentity.osVersion(), info.get("osVersion"));
    // No attribution is stored yet, so the field arrives empty.
    assertEquals("", info.get("adjustADID"));

    // The attribution handler stores the attribution, then resends the client info.
    RunDeviceIdentity.storeAdjustAttribution(app, "adid-1", " ", "", "", "", "", "", "");
    RunPixelTracker.trackClientInfo(app);
    // Matching on adjustADID picks the resent pixel rather than the first one; the tracker token
    // was given as one space and arrives empty, so blank values are not sent.
    assertEquals("", sink.await("uuid", uuid, "adjustADID", "adid-1").get("adjustTrackerToken"));
  }

  @Test
  public void backgroundAndForegroundAreDebounced() throws Exception {
    String uuid = RunDeviceIdentity.uuid(RuntimeEnvironment.getApplication());
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    controller.pause().stop();
    // 300 ms falls inside the background delay, so the restart below cancels the pending
    // background and sends no foreground either.
    looper.idleFor(Duration.ofMillis(300));
    // On this SDK, restart starts the activity too.
    controller.restart().resume();
    looper.idleFor(Duration.ofMillis(1000));
    controller.pause().stop();
    // 700 ms outlasts the delay, so this stop sends AppBackground; together with the step above,
    // the test needs the delay to be longer than 300 ms and at most 700 ms.
    looper.idleFor(Duration.ofMillis(700));
    assertEquals("Background", sink.await("uuid", uuid, "eventSubType", "AppBackground").get("eventAction"));
    controller.restart().resume();
    sink.await("uuid", uuid, "eventSubType", "AppForeground", "eventAction", "Resume");
    // Pixels arrive in order, so the stop within the delay and the launch sent nothing.
    assertEquals(1, sink.count("uuid", uuid, "eventSubType", "AppBackground"));
    assertEquals(1, sink.count("uuid", uuid, "eventSubType", "AppForeground"));
  }

  @Test
  public void pageCallsThroughTheBridgeSendPixels() throws Exception {
    assertTrue(RuntimeEnvironment.getApplication() instanceof RunPixelApplication);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    String uuid = RunDeviceIdentity.uuid(activity);
    assertTrue(call(activity, "setUserId", "{\"userId\":\"u1\"}").contains("\"success\":true"));
    call(activity, "track",
        "{\"eventType\":\"Game\",\"eventSubType\":\"Level\",\"eventAction\":\"Start\",\"subId\":\"7\",\"source\":\"menu\"}");
    // The userId set through the bridge travels on later track pixels.
    sink.await("uuid", uuid, "userId", "u1", "eventType", "Game", "eventSubType", "Level", "eventAction", "Start",
        "subId", "7", "source", "menu");
    call(activity, "trackScreenView", "{\"screen\":\"home\"}");
    // trackScreenView is expected to send a Lifecycle/ScreenView/View pixel with the screen as
    // subId and an empty source.
    sink.await("uuid", uuid, "eventType", "Lifecycle", "eventSubType", "ScreenView", "eventAction", "View",
        "subId", "home", "source", "");
    call(activity, "setUserId", "{}");
    call(activity, "track", "{\"eventType\":\"Cleared\"}");
    // setUserId without a userId clears it, so the next pixel carries an empty userId.
    assertEquals("", sink.await("uuid", uuid, "eventType", "Cleared").get("userId"));
    assertTrue(call(activity, "adjustEvent", "{\"name\":\"purchase\"}").contains("\"success\":true"));
  }

  private static String call(MainActivity activity, String methodName, String options) throws Exception {
    // options is spliced in as raw text, so callers pass a JSON object literal.
    return BridgePage.post(activity,
        "{\"pluginId\":\"RunPixel\",\"methodName\":\"" + methodName + "\",\"options\":" + options + "}");
  }
}
