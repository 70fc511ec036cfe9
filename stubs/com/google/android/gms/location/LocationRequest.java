// Stand-in for Google Play services location (a service of the device; its library fails under
// Robolectric): what a location request asks for.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    /**
     * Fields start at zero here, while the real create() defaults to balanced priority and an
     * hour's interval.
     */
    int priority;
    long interval;
    long fastestInterval;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }
}
