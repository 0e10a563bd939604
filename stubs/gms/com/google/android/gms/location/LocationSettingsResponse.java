// Stand-in for Google Play services' LocationSettingsResponse: the answer when location is on.
package com.google.android.gms.location;

public class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
