// Stand-in for Google Play services location (a service of the device; its library fails under
// Robolectric): receives new locations.
package com.google.android.gms.location;

/**
 * The real callback also declares onLocationAvailability, which this one lacks.
 */
public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
