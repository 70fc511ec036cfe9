// Stand-in for the device's geocoder: a Robolectric shadow of android.location.Geocoder, named in
// src/test/resources/robolectric.properties, that answers from addresses.json. (Robolectric's own
// shadow answers only through the Geocoder instance a test holds.)
package geocoder;

import android.location.Address;
import android.location.Geocoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class ShadowGeocoder {

    /** The addresses nearest the point, nearest first. */
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        // Nothing is range-checked here, whereas Geocoder throws IllegalArgumentException for a
        // latitude outside -90 to 90 or a longitude outside -180 to 180.
        List<Address> addresses = addresses();
        addresses.sort(Comparator.comparingDouble(address ->
                Math.hypot(address.getLatitude() - latitude, address.getLongitude() - longitude)));
        return addresses.subList(0, Math.min(maxResults, addresses.size()));
    }

    /** The addresses whose line holds the name. */
    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        // A null name fails here with a NullPointerException at toLowerCase, where Geocoder throws
        // IllegalArgumentException.
        List<Address> found = new ArrayList<>();
        for (Address address : addresses()) {
            String line = address.getAddressLine(0);
            if (line != null && found.size() < maxResults
                    && line.toLowerCase(Locale.ROOT).contains(locationName.toLowerCase(Locale.ROOT)))
                found.add(address);
        }
        return found;
    }

    private static List<Address> addresses() throws IOException {
        try (InputStream in = ShadowGeocoder.class.getResourceAsStream("addresses.json")) {
            JSONArray entries = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            List<Address> addresses = new ArrayList<>();
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                Address address = new Address(Locale.getDefault());
                address.setLatitude(entry.getDouble("lat"));
                address.setLongitude(entry.getDouble("lng"));
                if (entry.has("line"))
                    address.setAddressLine(0, entry.getString("line"));
                address.setFeatureName(entry.optString("featureName", null));
                address.setThoroughfare(entry.optString("thoroughfare", null));
                address.setSubThoroughfare(entry.optString("subThoroughfare", null));
                address.setLocality(entry.optString("locality", null));
                address.setSubLocality(entry.optString("subLocality", null));
                address.setAdminArea(entry.optString("adminArea", null));
                address.setSubAdminArea(entry.optString("subAdminArea", null));
                address.setPostalCode(entry.optString("postalCode", null));
                address.setCountryName(entry.optString("countryName", null));
                address.setCountryCode(entry.optString("countryCode", null));
                addresses.add(address);
            }
            return addresses;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
