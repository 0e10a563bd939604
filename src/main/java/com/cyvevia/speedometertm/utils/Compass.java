/*
 * Computes the device heading from the accelerometer and the magnetic sensor and can push it into
 * an optional arrow image and heading text. start registers both sensors and stop unregisters
 * them. Each event stores its latest reading, and once both kinds have arrived, a rotation matrix
 * yields an azimuth in degrees. The azimuth is normalised to 0–360 and offset by getDeclination,
 * which subclasses may override.
 */
package com.cyvevia.speedometertm.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

public class Compass implements SensorEventListener {

    private final SensorManager sensorManager;
    /**
     * Latest accelerometer reading; the has flags below record whether each array holds real data
     * yet.
     */
    private final float[] gravity = new float[3];
    private final float[] geomagnetic = new float[3];
    /**
     * Scratch buffers reused on every event to avoid allocation at game-rate updates.
     */
    private final float[] rotation = new float[9];
    private final float[] orientation = new float[3];
    private boolean hasGravity, hasGeomagnetic;
    private ImageView arrowView;
    private TextView azimuthView;
    private boolean showSymbol;
    /**
     * Last computed heading in degrees, 0 up to but not including 360.
     */
    private float azimuth;

    public Compass(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void setArrowImageView(ImageView arrowView) {
        this.arrowView = arrowView;
    }

    public void setAzimuthTextView(TextView azimuthView) {
        setAzimuthTextView(azimuthView, false);
    }

    public void setAzimuthTextView(TextView azimuthView, boolean showSymbol) {
        this.azimuthView = azimuthView;
        this.showSymbol = showSymbol;
    }

    public void start() {
        register(Sensor.TYPE_ACCELEROMETER);
        register(Sensor.TYPE_MAGNETIC_FIELD);
    }

    private void register(int type) {
        Sensor sensor = sensorManager.getDefaultSensor(type);
        if (sensor != null) {
            // Game rate gives frequent updates; a missing sensor is skipped, so no heading is
            // produced on devices without it.
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    public float getAzimuth() {
        return azimuth;
    }

    /**
     * Base compass adds nothing; CompassMagnetic overrides this to add declination.
     */
    protected float getDeclination() {
        return 0f;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(event.values, 0, gravity, 0, 3);
            hasGravity = true;
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, geomagnetic, 0, 3);
            hasGeomagnetic = true;
        }
        // No heading until both sensors have reported and the matrix can be built;
        // getRotationMatrix fails, for example, in free fall.
        if (!hasGravity || !hasGeomagnetic || !SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
            return;
        }
        SensorManager.getOrientation(rotation, orientation);
        // orientation[0] is the azimuth in radians from -π to π.
        float degrees = (float) Math.toDegrees(orientation[0]) + getDeclination();
        // Wraps negatives into range; for example, -30 becomes (-30 + 360) % 360 = 330.
        azimuth = (degrees % 360 + 360) % 360;

        if (arrowView != null) {
            // Rotated opposite to the heading so the arrow keeps pointing north as the device
            // turns.
            arrowView.setRotation(-azimuth);
        }
        if (azimuthView != null) {
            // The modulo keeps the rounded value below 360; for example, 359.6 rounds to 360 and
            // shows as 0.
            int whole = Math.round(azimuth) % 360;
            azimuthView.setText(showSymbol
                    ? String.format(Locale.US, "%s %d°", UnitConverter.headingSymbol(whole), whole)
                    : String.format(Locale.US, "%d°", whole));
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
