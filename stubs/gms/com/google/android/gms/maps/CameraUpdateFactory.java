// Stand-in for Google Maps' CameraUpdateFactory: zoom steps, centring and fitting bounds in Web Mercator.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    public static CameraUpdate zoomIn() {
        return new CameraUpdate(map -> map.setCamera(map.target, map.zoom + 1));
    }

    public static CameraUpdate zoomOut() {
        return new CameraUpdate(map -> map.setCamera(map.target, map.zoom - 1));
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(map -> map.setCamera(latLng, zoom));
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate(map -> {
            double w = width - 2 * padding;
            double h = height - 2 * padding;
            if (w <= 0 || h <= 0) {
                throw new IllegalStateException("Map size can't be smaller than the padding");
            }
            double top = Projection.mercatorY(bounds.northeast.latitude);
            double bottom = Projection.mercatorY(bounds.southwest.latitude);
            double spanX = (bounds.northeast.longitude - bounds.southwest.longitude) / 360;
            double zoom = Math.min(log2(w / (256 * spanX)), log2(h / (256 * (bottom - top))));
            LatLng centre = new LatLng(Projection.latitude((top + bottom) / 2), bounds.getCenter().longitude);
            map.setCamera(centre, (float) zoom);
        });
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }
}
