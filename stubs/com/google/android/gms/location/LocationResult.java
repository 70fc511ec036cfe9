// Stand-in for Google Play services location (a service of the device; its library fails under
// Robolectric): the locations of one update.
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

/**
 * There is no getter here, while the real result offers getLocations and getLastLocation.
 */
public final class LocationResult {
    private final List<Location> locations;

    LocationResult(List<Location> locations) {
        this.locations = locations;
    }
}
