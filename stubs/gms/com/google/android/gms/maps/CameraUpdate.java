// Stand-in for Google Maps' CameraUpdate: a change that applies itself to a map's camera.
package com.google.android.gms.maps;

import java.util.function.Consumer;

public final class CameraUpdate {
    final Consumer<GoogleMap> change;

    CameraUpdate(Consumer<GoogleMap> change) {
        this.change = change;
    }
}
