/*
 * Checks that one location fix updates the speed labels, gauge needle, coordinates, course,
 * altitude and accuracy on the main screen, and that a speed above the dial's top moves the labels
 * but stops the needle at the top.
 */
package com.cyvevia.speedometertm;


import com.cyvevia.speedometertm.widgets.GaugeView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.cyvevia.speedometertm.TestSupport.text;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LiveSpeedometerTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
    }

    @Test
    public void eachFixUpdatesGaugeLabelsAndNeedle() {
        MainActivity activity = TestSupport.launchMain();
        // 25 m/s × 3.6 = 90 km/h; the altitude and accuracy shown below come from the fix helper.
        TestSupport.fix(40.446111, -79.982222, 25f);

        GaugeView gauge = activity.findViewById(R.id.gaugeView);
        assertEquals("90.0KM/H", gauge.getSpeed().toString());
        assertEquals("90.0KM/H", text(activity, R.id.txtSpeed));
        assertEquals("90.0KM/H", text(activity, R.id.txtHudSpeed));
        // On the car dial, the needle sits 49° past zero and turns 1° per km/h: 49 + 90.
        assertEquals(49f + 90f, gauge.getCurrentAngle(), 0.01f);
        // 0.446111° × 60 = 26.767′, and 0.767′ × 60 ≈ 46″, giving 40°26′46″.
        assertEquals("LAT:40°26'46\"N", text(activity, R.id.txtLat));
        assertEquals("LON:79°58'56\"W", text(activity, R.id.txtLng));
        assertEquals("COURSE 90.0°GPS", text(activity, R.id.txtGPSCourse));
        assertEquals("120 METER", text(activity, R.id.txtAltitude));
        assertEquals("ACCUR. +/-5.00 METERS", gauge.getAccuracy());
        // A ±5 m accuracy maps to level 4.
        assertEquals(4, gauge.getAccuracyLevel());

        // 100 m/s is 360 km/h: the labels show it, the needle stops at the dial's 260 km/h.
        TestSupport.fix(40.45, -79.98, 100f);
        assertEquals("360.0KM/H", text(activity, R.id.txtSpeed));
        assertEquals(49f + 260f, gauge.getCurrentAngle(), 0.01f);
    }
}
