/*
 * Compass variant that adds the magnetic declination from AppManager when true north is enabled
 * and a geomagnetic field is known. Otherwise it adds zero, like the base class.
 */
package com.cyvevia.speedometertm.utils;

import android.content.Context;

public class CompassMagnetic extends Compass {

    public CompassMagnetic(Context context) {
        super(context);
    }

    @Override
    protected float getDeclination() {
        AppManager manager = AppManager.getInstance();
        return manager.isTrueNorth && manager.geomagneticField != null ? manager.geomagneticField.getDeclination() : 0f;
    }
}
