/*
 * Tests how vehicle and unit choices change the dial image, the needle scale and the labels, and
 * that the choices survive AppManager.init and a new launch. Also tests the speed-limit panel's
 * needles and when the alert sound plays, and how the compass tab's true-north mode differs from
 * magnetic north by the declination at the fix. Singletons are reset before each test, and fixes
 * are fed through TestSupport.fix in m/s.
 */
package com.cyvevia.speedometertm;

import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.cyvevia.speedometertm.utils.AppManager;
import com.cyvevia.speedometertm.utils.AudioManager;
import com.cyvevia.speedometertm.widgets.GaugeView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import static com.cyvevia.speedometertm.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndLimitsTest {
    /**
     * 10 m/s in mph: 10 × 3600 / 1609.344 ≈ 22.37.
     */
    private static final float MPH = 10f * 3600 / 1609.344f;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
    }

    private static boolean click(MainActivity a, int id) {
        return a.findViewById(id).performClick();
    }

    private static boolean selected(MainActivity a, int id) {
        return a.findViewById(id).isSelected();
    }

    /**
     * Checks both which dial image is shown and the needle angle.
     */
    private static void dial(MainActivity a, int drawable, float angle) {
        ImageView img = a.findViewById(R.id.imgSpeedometer);
        assertEquals(drawable, shadowOf(img.getDrawable()).getCreatedFromResId());
        assertEquals(angle, ((GaugeView) a.findViewById(R.id.gaugeView)).getCurrentAngle(), 0.01f);
    }

    private static void limit(MainActivity a, int switchId, int seekId, int value) {
        // The switch toggles first; then setProgress fires the bar listener, so the value reaches
        // the activity.
        click(a, switchId);
        ((SeekBar) a.findViewById(seekId)).setProgress(value);
    }

    /**
     * Each speed in m/s is paired with whether the AudioManager singleton should be playing after
     * that fix.
     */
    private static void alerts(float[] mps, boolean... plays) {
        for (int i = 0; i < mps.length; i++) {
            TestSupport.fix(52, 13, mps[i]);
            assertEquals("speed " + mps[i], plays[i], AudioManager.getInstance().isPlaying());
        }
    }

    @Test
    public void vehicleAndUnitsChangeDialAndLabelsAndComeBackOnNextStart() {
        MainActivity a = TestSupport.launchMain();
        TestSupport.fix(52, 13, 10f);
        // 10 m/s is 36 km/h, and the car dial turns 1° per km/h.
        dial(a, R.drawable.car_kmh, 49f + 36f);
        click(a, R.id.btnBike);
        // The bike dial turns 2.5° per km/h: 49 + 90.
        dial(a, R.drawable.bike_kmh, 49f + 2.5f * 36f);
        // init reloads settings, so a true isBike shows the choice was stored.
        AppManager.getInstance().init(RuntimeEnvironment.getApplication());
        assertTrue(AppManager.getInstance().isBike);
        click(a, R.id.btnImperial);
        // The bike mph dial turns 5° per mph: about 49 + 111.8.
        dial(a, R.drawable.bike_mph, 49f + 5f * MPH);
        assertEquals("22.4MPH", text(a, R.id.txtSpeed));
        assertEquals("22.4MPH", ((GaugeView) a.findViewById(R.id.gaugeView)).getSpeed().toString());
        assertEquals("0.00 MIL", text(a, R.id.txtDistance));
        // 120 m / 0.3048 = 393.7, shown truncated as 393; 5 m accuracy is 16.40 feet.
        assertEquals("393 FEET", text(a, R.id.txtAltitude));
        assertEquals("ACCUR. +/-16.40 FEET", ((GaugeView) a.findViewById(R.id.gaugeView)).getAccuracy());
        assertTrue(selected(a, R.id.btnBike) && selected(a, R.id.btnImperial));
        assertFalse(selected(a, R.id.btnCar) || selected(a, R.id.btnMetric));

        AppManager.getInstance().init(RuntimeEnvironment.getApplication());
        // After reloading, a fresh activity comes up as bike and imperial.
        MainActivity b = TestSupport.launchMain();
        TestSupport.fix(52, 13, 10f);
        dial(b, R.drawable.bike_mph, 49f + 5f * MPH);
        assertTrue(selected(b, R.id.btnBike) && selected(b, R.id.btnImperial));
        assertFalse(selected(b, R.id.btnCar) || selected(b, R.id.btnMetric));
        click(b, R.id.btnCar);
        // The car mph dial turns 2° per mph.
        dial(b, R.drawable.car_mph, 49f + 2f * MPH);
    }

    @Test
    public void limitPanelSetsNeedlesAndAlertPlaysOutsideTheLimits() {
        MainActivity a = TestSupport.launchMain();
        click(a, R.id.btnSpeedLimit);
        assertEquals(View.VISIBLE, a.findViewById(R.id.speedLimitView).getVisibility());
        limit(a, R.id.speedLimitLowSwitch, R.id.speedLimitLowSeekBar, 36);
        limit(a, R.id.speedLimitHighSwitch, R.id.speedLimitHighSeekBar, 72);
        GaugeView g = a.findViewById(R.id.gaugeView);
        assertTrue(g.isLowNeedleVisible() && g.isHighNeedleVisible() && selected(a, R.id.btnSpeedLimit));
        // On the car dial, limit needles sit 50° past zero plus the limit, one more than the speed
        // needle's 49.
        assertEquals(36f + 50f, g.getLowCurrentAngle(), 0.01f);
        assertEquals(72f + 50f, g.getHighCurrentAngle(), 0.01f);
        // 18 km/h, standing, 54, 90
        alerts(new float[]{5, 0, 15, 25}, true, false, false, true);
    }

    @Test
    public void alertEdgesDisabledLimitsAndNeedleClampFollowTheDial() {
        MainActivity a = TestSupport.launchMain();
        click(a, R.id.btnSpeedLimit);
        limit(a, R.id.speedLimitLowSwitch, R.id.speedLimitLowSeekBar, 36);
        limit(a, R.id.speedLimitHighSwitch, R.id.speedLimitHighSeekBar, 72);
        // Exactly at either limit is silent; above the high one plays.
        alerts(new float[]{10, 20, 25}, false, false, true);
        GaugeView g = a.findViewById(R.id.gaugeView);
        // With the high limit off, its needle hides: 25 m/s is silent, and 5 m/s, below the low
        // limit, still plays.
        click(a, R.id.speedLimitHighSwitch);
        assertFalse(g.isHighNeedleVisible());
        alerts(new float[]{25, 5}, false, true);
        click(a, R.id.speedLimitLowSwitch);
        // With both limits off, the limit button is deselected and nothing plays.
        assertFalse(g.isLowNeedleVisible() || selected(a, R.id.btnSpeedLimit));
        alerts(new float[]{5}, false);

        limit(a, R.id.speedLimitLowSwitch, R.id.speedLimitLowSeekBar, 36);
        limit(a, R.id.speedLimitHighSwitch, R.id.speedLimitHighSeekBar, 200);
        // A 200 km/h high limit puts the needle at 250° on the car dial.
        assertEquals(200f + 50f, g.getHighCurrentAngle(), 0.01f);
        click(a, R.id.btnBike); // dial tops at 104 km/h: 200 stops there, 36 scales by 2.5
        assertEquals(104f * 2.5f + 50f, g.getHighCurrentAngle(), 0.01f);
        assertEquals(36f * 2.5f + 50f, g.getLowCurrentAngle(), 0.01f);
    }

    @Test
    public void compassTabTurnsArrowAndTrueNorthAddsTheFixDeclination() {
        SensorManager sm = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor mag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sm).addSensor(acc);
        shadowOf(sm).addSensor(mag);
        MainActivity a = TestSupport.launchMain();
        click(a, R.id.btnTabCompass);
        assertEquals(View.VISIBLE, a.findViewById(R.id.layCompass).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.layTrack).getVisibility());
        TestSupport.fix(60, -150, 0);
        // Altitude 120 matches the fix; a declination over 10° makes the difference clear with a
        // 1° tolerance.
        float decl = new GeomagneticField(60f, -150f, 120f, System.currentTimeMillis()).getDeclination();
        assertTrue(Math.abs(decl) > 10);

        int trueHeading = heading(a, sm, acc, mag);
        click(a, R.id.btnMagneticNorth);
        int magHeading = heading(a, sm, acc, mag);
        // Wraps the difference into −180..180: a raw 350 gives (350 + 540) % 360 − 180 = −10.
        assertEquals(decl, ((trueHeading - magHeading) % 360 + 540) % 360 - 180, 1f);
        assertFalse(AppManager.getInstance().isTrueNorth);
        // The north choice is stored, so a reload and a new launch keep it.
        AppManager.getInstance().init(RuntimeEnvironment.getApplication());
        assertFalse(AppManager.getInstance().isTrueNorth);
        MainActivity b = TestSupport.launchMain();
        assertTrue(selected(b, R.id.btnMagneticNorth) && !selected(b, R.id.btnTrueNorth));
    }

    // Device flat, field off to one side: returns the heading shown.
    private static int heading(MainActivity a, SensorManager sm, Sensor acc, Sensor mag) {
        // Gravity on +z means the device lies flat; the field's equal x and y parts give a heading
        // away from zero.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[]{0, 0, 9.81f}).build());
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(mag, new float[]{20, 20, -40}).build());
        int shown = Integer.parseInt(text(a, R.id.txtHeading).replace("°", ""));
        assertTrue(shown > 0);
        // The compass image turns by the negative of the shown heading, within half a degree.
        assertEquals(-shown, a.findViewById(R.id.compass).getRotation(), 0.5f);
        return shown;
    }
}
