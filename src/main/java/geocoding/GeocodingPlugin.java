package geocoding;

import android.util.Log;

import geocoding.b_2;
import geocoding.d_2;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

/**
 * GeocodingPlugin
 */
public final class GeocodingPlugin implements FlutterPlugin {

  private b_2 contextHolder;
  private d_2 handler;

  @Override
  public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
    // Built from the application context, and the handler gets it before f receives the messenger.
    contextHolder = new b_2(binding.getApplicationContext());
    handler = new d_2(contextHolder);
    handler.f(binding.getBinaryMessenger());
  }

  @Override
  public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
    // Detaching twice, or without attaching, only logs and returns.
    if (handler == null) {
      Log.wtf("GeocodingPlugin", "Already detached from the engine.");
      return;
    }
    handler.g();
    // Nulled so a later detach stops at the guard above.
    handler = null;
    contextHolder = null;
  }
}
