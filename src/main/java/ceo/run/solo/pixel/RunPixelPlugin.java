/*
 * Exposes tracking to the web layer as the RunPixel Capacitor plugin: each method reads its named
 * string options, defaulting absent ones to empty strings, hands them to the config, tracker or
 * Adjust code, and resolves the call without returning data.
 */
package ceo.run.solo.pixel;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "RunPixel")
public class RunPixelPlugin extends Plugin {
  @PluginMethod
  public void setUserId(PluginCall call) {
    RunPixelConfig.setUserId(call.getString("userId", ""));
    call.resolve();
  }

  @PluginMethod
  public void track(PluginCall call) {
    RunPixelTracker.track(
        getContext(),
        call.getString("eventType", ""),
        call.getString("eventSubType", ""),
        call.getString("eventAction", ""),
        call.getString("subId", ""),
        call.getString("source", ""));
    call.resolve();
  }

  @PluginMethod
  public void trackScreenView(PluginCall call) {
    RunPixelTracker.track(getContext(), "Lifecycle", "ScreenView", "View", call.getString("screen", ""), "");
    call.resolve();
  }

  @PluginMethod
  public void adjustEvent(PluginCall call) {
    String name = call.getString("name", "");
    // Only the name "purchase" reaches Adjust; any other name is accepted and resolved without
    // sending anything.
    if ("purchase".equals(name)) RunAdjustSdk.trackPurchase(getContext());
    call.resolve();
  }
}
