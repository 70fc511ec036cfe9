// Stand-in for Google Play services location (a service of the device; its library fails under
// Robolectric): checks that the device's location is on.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {
    private final LocationManager locationManager;

    SettingsClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Void> checkLocationSettings(LocationSettingsRequest request) {
        // The request is ignored and the failure is an IllegalStateException, where the real
        // client fails with a resolvable ApiException.
        return locationManager.isLocationEnabled() ? Tasks.forResult(null)
                : Tasks.forException(new IllegalStateException("Location is off"));
    }
}
