/*
 * Routes the two lookups that Dart calls on the geocoding channel to Geocoding, and turns each
 * list of Address into a list of plain maps the channel can send back. startListening must run
 * before stopListening: it creates the channel and installs this object as its handler.
 * stopListening removes the handler again, after which the channel answers calls with
 * notImplemented.
 */
package geocoding;

import android.location.Address;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Answers the Dart side's calls on the geocoding channel through Geocoding.
 */
final class MethodCallHandlerImpl implements MethodChannel.MethodCallHandler {

  private final Geocoding geocoding;
  /**
   * Null before startListening and after stopListening.
   */
  private MethodChannel channel;

  MethodCallHandlerImpl(Geocoding geocoding) {
    this.geocoding = geocoding;
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    switch (call.method) {
      case "placemarkFromCoordinates":
        onPlacemarkFromCoordinates(call, result);
        break;
      case "locationFromAddress":
        onLocationFromAddress(call, result);
        break;
      default:
        // Any other method name, such as getLocale, is answered notImplemented.
        result.notImplemented();
        break;
    }
  }

  // Starts listening on the geocoding channel.
  void startListening(BinaryMessenger messenger) {
    channel = new MethodChannel(messenger, "flutter.baseflow.com/geocoding");
    channel.setMethodCallHandler(this);
  }

  // Stops listening and drops the channel.
  void stopListening() {
    channel.setMethodCallHandler(null);
    channel = null;
  }

  private void onPlacemarkFromCoordinates(MethodCall call, MethodChannel.Result result) {
    // Both arguments must be present and numeric: they are unboxed here, before the try, whose
    // catch only takes IOException.
    double latitude = call.argument("latitude");
    double longitude = call.argument("longitude");
    try {
      List<Address> addresses = geocoding.placemarkFromCoordinates(latitude, longitude);
      // A null or empty list is reported as NOT_FOUND with no details, not as an empty success.
      if (addresses == null || addresses.isEmpty()) {
        result.error("NOT_FOUND", "No address information found for the supplied coordinates.", null);
        return;
      }
      List<Map<String, Object>> placemarks = new ArrayList<>();
      for (Address address : addresses) {
        Map<String, Object> placemark = new HashMap<>();
        placemark.put("name", address.getFeatureName());
        // Only the first address line is sent as street, for example 12,Main St,City in the tests;
        // fields the Address lacks are put as null.
        placemark.put("street", address.getAddressLine(0));
        placemark.put("isoCountryCode", address.getCountryCode());
        placemark.put("country", address.getCountryName());
        placemark.put("postalCode", address.getPostalCode());
        placemark.put("administrativeArea", address.getAdminArea());
        placemark.put("subAdministrativeArea", address.getSubAdminArea());
        placemark.put("locality", address.getLocality());
        placemark.put("subLocality", address.getSubLocality());
        placemark.put("thoroughfare", address.getThoroughfare());
        placemark.put("subThoroughfare", address.getSubThoroughfare());
        placemarks.add(placemark);
      }
      result.success(placemarks);
    } catch (IOException e) {
      // The exception's message travels as the error details.
      result.error("IO_ERROR", "A network error occurred trying to look up the supplied coordinates.", e.getMessage());
    }
  }

  private void onLocationFromAddress(MethodCall call, MethodChannel.Result result) {
    String address = call.argument("address");
    try {
      List<Address> addresses = geocoding.locationFromAddress(address);
      if (addresses == null || addresses.isEmpty()) {
        // The message quotes the searched text, for example No coordinates found for 'Nowhere
        // Lane'.
        result.error("NOT_FOUND", "No coordinates found for '" + address + "'.", null);
        return;
      }
      List<Map<String, Object>> locations = new ArrayList<>();
      for (Address found : addresses) {
        Map<String, Object> location = new HashMap<>();
        location.put("latitude", found.getLatitude());
        location.put("longitude", found.getLongitude());
        // The timestamp is the time of this answer, read separately for each entry, not the time
        // of the geocoder's data.
        location.put("timestamp", System.currentTimeMillis());
        locations.add(location);
      }
      result.success(locations);
    } catch (IOException e) {
      result.error("IO_ERROR", "A network error occurred trying to look up the supplied address.", e.getMessage());
    }
  }
}
