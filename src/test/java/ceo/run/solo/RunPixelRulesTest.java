/*
 * Checks value encoding end to end, how the uuid treats unusable Android IDs, and that storing
 * blank attribution clears the earlier value.
 */
package ceo.run.solo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.provider.Settings;

import ceo.run.solo.pixel.RunDeviceIdentity;
import ceo.run.solo.pixel.RunPixelTracker;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the pixels rest on. */
@RunWith(RobolectricTestRunner.class)
public class RunPixelRulesTest {
  private static PixelSink sink;

  @BeforeClass
  public static void startSink() throws Exception {
    sink = PixelSink.start();
  }

  @Test
  public void valuesArriveIntact() throws Exception {
    RunPixelTracker.track(RuntimeEnvironment.getApplication(), "Rules", "a b & c=d", "Grüße 日本", "", "");
    // Matching on the decoded eventSubType shows that '&', '=' and spaces survive the query, and
    // the returned eventAction shows that non-ASCII text does too.
    assertEquals("Grüße 日本", sink.await("eventType", "Rules", "eventSubType", "a b & c=d").get("eventAction"));
  }

  @Test
  public void uuidHashesAUsableAndroidIdOnly() {
    Application app = RuntimeEnvironment.getApplication();
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "");
    String fallback = RunDeviceIdentity.uuid(app);
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0000-0000");
    // An empty ID and one made only of zeros and dashes yield the same fallback uuid.
    assertEquals(fallback, RunDeviceIdentity.uuid(app));
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
    String uuid = RunDeviceIdentity.uuid(app);
    assertEquals(uuid, RunDeviceIdentity.uuid(app));
    assertNotEquals(fallback, uuid);
    assertNotEquals("9774d56d682e549c", uuid);
    // A usable ID gives a stable 32-character value that differs from both the fallback and the
    // raw ID.
    assertEquals(32, uuid.length());
  }

  @Test
  public void blankAttributionRemovesTheStoredValue() {
    Application app = RuntimeEnvironment.getApplication();
    RunDeviceIdentity.storeAdjustAttribution(app, "adid-1", "", "", "", "net", "", "", "");
    RunDeviceIdentity.storeAdjustAttribution(app, "", "", "", "", "net", "", "", "");
    // The blank ADID removes the stored adid-1, while the repeated network name stays.
    assertEquals("", RunDeviceIdentity.adjustAdId(app));
    assertEquals("net", RunDeviceIdentity.networkName(app));
  }
}
