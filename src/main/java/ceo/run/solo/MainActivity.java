/*
 * Registers the pixel plugin, and the debug command plugin when that class can be loaded, before
 * the Capacitor bridge activity starts.
 */
package ceo.run.solo;

import android.os.Bundle;

import ceo.run.solo.pixel.RunPixelPlugin;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Plugin;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins are registered before super.onCreate so the bridge has them when it starts.
    registerPlugin(RunPixelPlugin.class);
    registerDebugCommandPluginIfPresent();
    super.onCreate(savedInstanceState);
  }

  private void registerDebugCommandPluginIfPresent() {
    try {
      // Looked up by name so builds without this class still run; a class that is not a Plugin is
      // skipped.
      Class<?> candidate = Class.forName("ceo.run.solo.debug.RunDebugCommandPlugin");
      if (Plugin.class.isAssignableFrom(candidate)) {
        registerPlugin(candidate.asSubclass(Plugin.class));
      }
    } catch (ClassNotFoundException ignored) {
      // The debug command plugin is not bundled in every build.
    }
  }
}
