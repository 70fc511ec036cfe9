/*
 * Looks up addresses for a coordinate pair and coordinates for an address text, each time through
 * a new Geocoder on the held context, capping results at five and passing any IOException to the
 * caller.
 */
package geocoding;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.List;

/**
 * Holds the application context and asks the device's Geocoder, in the default locale.
 */
final class Geocoding {

  private static final int MAX_RESULTS = 5;

  private final Context context;

  Geocoding(Context context) {
    this.context = context;
  }

  List<Address> placemarkFromCoordinates(double latitude, double longitude) throws IOException {
    return new Geocoder(context).getFromLocation(latitude, longitude, MAX_RESULTS);
  }

  List<Address> locationFromAddress(String address) throws IOException {
    return new Geocoder(context).getFromLocationName(address, MAX_RESULTS);
  }
}
