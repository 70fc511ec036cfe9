/*
 * Flutter plugin that, while attached to an engine, holds a Geocoding and a MethodCallHandlerImpl
 * listening on the engine's messenger. Detaching stops the listener and drops both references.
 */
package geocoding;

import android.util.Log;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

/**
 * GeocodingPlugin
 */
public final class GeocodingPlugin implements FlutterPlugin {

  private Geocoding geocoding;
  private MethodCallHandlerImpl handler;

  @Override
  public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
    // Built from the application context, and the handler gets it before startListening
    // receives the messenger.
    geocoding = new Geocoding(binding.getApplicationContext());
    handler = new MethodCallHandlerImpl(geocoding);
    handler.startListening(binding.getBinaryMessenger());
  }

  @Override
  public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
    // A second detach, or a detach with no attach before it, finds handler null and only logs.
    if (handler == null) {
      Log.wtf("GeocodingPlugin", "Already detached from the engine.");
      return;
    }
    handler.stopListening();
    handler = null;
    geocoding = null;
  }
}
