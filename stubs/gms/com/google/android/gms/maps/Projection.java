// Stand-in for Google Maps' Projection: the visible region worked out with Web Mercator maths.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final VisibleRegion visibleRegion;

    Projection(LatLng target, float zoom, int width, int height) {
        double world = 256 * Math.pow(2, zoom);
        double y = mercatorY(target.latitude);
        double halfLng = width / 2.0 / world * 360;
        double halfY = height / 2.0 / world;
        // Bounds come from the target, zoom and view size only and ignore bearing and tilt, which
        // Google Maps' own projection takes into account.
        visibleRegion = new VisibleRegion(new LatLngBounds(
                new LatLng(latitude(y + halfY), target.longitude - halfLng),
                new LatLng(latitude(y - halfY), target.longitude + halfLng)));
    }

    public VisibleRegion getVisibleRegion() {
        return visibleRegion;
    }

    // Share of the world's height from the top edge (0) to the bottom edge (1).
    static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double latitude(double mercatorY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * mercatorY))));
    }
}
