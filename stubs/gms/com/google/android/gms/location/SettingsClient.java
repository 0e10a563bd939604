// Stand-in for Google Play services' SettingsClient: asks LocationManager whether a location provider is on.
package com.google.android.gms.location;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {
    private final LocationManager locationManager;

    SettingsClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        // Ignores the request and passes whenever GPS or network is on, whatever priorities the
        // requests ask for.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return Tasks.forResult(new LocationSettingsResponse());
        }
        return Tasks.forException(new LocationOff());
    }

    private static class LocationOff extends ResolvableApiException {
        LocationOff() {
            super(new Status(6, "Location is off"));
        }

        @Override
        public void startResolutionForResult(Activity activity, int requestCode) {
            // Opens the system location settings screen, not the in-app prompt that Play services
            // shows.
            activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
        }
    }
}
