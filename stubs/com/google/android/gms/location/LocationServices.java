// Stand-in for Google Play services location (a service of the device; its library fails under
// Robolectric): the clients the widget asks for, working through android.location.LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context);
    }
}
