/*
 * Drives MainActivity's trip controls on the looper's simulated clock and checks the live labels
 * and the Trip rows that End saves. Each TestSupport.fix advances the clock 10 s and idle adds
 * more, so every elapsed, paused and stop time asserted here is a sum of those steps. Expected
 * distances come from Location.distanceBetween along longitude -79. The remaining tests cover the
 * mirrored HUD speed and the landscape panel that accelerometer readings bring in.
 */
package com.cyvevia.speedometertm;

import android.animation.ValueAnimator;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.cyvevia.speedometertm.models.Trip;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

// The app reads System.currentTimeMillis(); instrumenting its package puts that on the looper's clock.
@Config(instrumentedPackages = "com.cyvevia.speedometertm")
@RunWith(RobolectricTestRunner.class)
public class TripRecordingTest {
    /**
     * Set by each test through launchMain; the private helpers read it.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        // No animations, frames take no time: only idling moves the clock.
        ValueAnimator.setDurationScale(0f);
        ShadowChoreographer.setFrameDelay(Duration.ZERO);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling after the click runs whatever the click posted before the test reads labels.
        ShadowLooper.idleMainLooper();
    }

    private static void idle(long seconds) {
        // Moves the main looper's clock forward and runs every task that falls due in that span.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    private static float dist(double lat1, double lat2) {
        float[] r = new float[1];
        // Both points lie on longitude -79, so this is the north-south distance in metres. A
        // one-element array receives only the distance, not the bearing.
        Location.distanceBetween(lat1, -79, lat2, -79, r);
        return r[0];
    }

    private static Trip trip(int index) {
        // Asserting the count means trip(1) also proves that exactly two rows exist, so the first
        // End saved only one.
        List<Trip> trips = new Select().from(Trip.class).execute();
        assertEquals(index + 1, trips.size());
        return trips.get(index);
    }

    @Test
    public void startPauseResumeEndRecordsAndSavesTrip() {
        activity = TestSupport.launchMain();
        // HH:mm in Locale.US matches the label, which adds a trailing space.
        String start = new SimpleDateFormat("HH:mm", Locale.US).format(new Date(SystemClock.uptimeMillis()));
        click(R.id.btnStart);
        assertEquals(start + " ", text(R.id.txtStartTime));
        idle(3);
        assertEquals("00:00:03", text(R.id.txtTimeElapsed));
        TestSupport.fix(40.000, -79, 10f);
        TestSupport.fix(40.001, -79, 20f);
        TestSupport.fix(40.002, -79, 15f); // t=33 s
        float d = dist(40, 40.001) + dist(40.001, 40.002);
        // Each 0.001° of latitude near 40° is about 111 m, so the two steps show as about 0.22 KM.
        assertEquals(String.format(Locale.US, "%.2f KM", d / 1000), text(R.id.txtDistance));
        // The fastest fix is 20 m/s, and 20 × 3.6 = 72.0 KM/H.
        assertEquals("72.0 KM/H", text(R.id.txtMaxSpeed));
        // Distance is divided by 33 s, the 3 s idle plus three 10 s fixes: about 0.222 km /
        // (33/3600 h) ≈ 24.2 KM/H.
        assertEquals(String.format(Locale.US, "%.1f KM/H", d / 1000 / (33f / 3600)), text(R.id.txtAvgSpeed));

        click(R.id.btnStart); // Pause: the clock stops and fixes are not recorded
        // This 50 m/s fix arrives while paused and must change neither distance nor speed, as
        // maxSpeed 20.0 below confirms.
        TestSupport.fix(40.05, -79, 50f);
        idle(20);
        // The clock holds at 33 through the fix's 10 s and the 20 s idle.
        assertEquals("00:00:33", text(R.id.txtTimeElapsed));
        click(R.id.btnStart); // Resume after 30 s
        TestSupport.fix(40.003, -79, 12f);
        d += dist(40.002, 40.003);
        // One 10 s fix after resuming gives 33 + 10 = 43 s.
        assertEquals("00:00:43", text(R.id.txtTimeElapsed));
        click(R.id.btnEnd);

        assertEquals("Your track has been saved successfully!", ShadowToast.getTextOfLatestToast());
        assertEquals("00:00:00", text(R.id.txtTimeElapsed));
        Trip trip = trip(0);
        assertEquals(d, trip.distanceInMeters, 0.01);
        // maxSpeed is saved in m/s, unlike the km/h label. arrPoints lists the four recorded
        // points as JSON with trailing zeros dropped, and the 30000 ms paused is the 10 s fix plus
        // the 20 s idle.
        assertEquals(20.0, trip.maxSpeed, 1e-6);
        assertEquals("[[40,-79],[40.001,-79],[40.002,-79],[40.003,-79]]", trip.arrPoints);
        assertEquals(30000, trip.pausedTimeInMilliSeconds);

        // A new Start begins a fresh route.
        click(R.id.btnStart);
        TestSupport.fix(40.010, -79, 5f);
        // The first fix of a new route adds no distance, and max speed reflects that fix alone: 5
        // × 3.6 = 18.0.
        assertEquals("0.00 KM", text(R.id.txtDistance));
        assertEquals("18.0 KM/H", text(R.id.txtMaxSpeed));
        TestSupport.fix(40.011, -79, 5f);
        click(R.id.btnEnd);
        trip = trip(1);
        assertEquals(dist(40.010, 40.011), trip.distanceInMeters, 0.01);
        assertEquals("[[40.01,-79],[40.011,-79]]", trip.arrPoints);
        assertEquals(0, trip.pausedTimeInMilliSeconds);
    }

    @Test
    public void savedTripSplitsStopPauseAndMovingTime() {
        activity = TestSupport.launchMain();
        click(R.id.btnStart); // t=0 s
        TestSupport.fix(40.000, -79, 0f); // 10: stop opens
        TestSupport.fix(40.001, -79, 9f); // 20: closes, 10 s
        TestSupport.fix(40.002, -79, 0f); // 30: opens
        idle(5);
        click(R.id.btnStart); // 35: Pause closes it, 5 s
        TestSupport.fix(40.002, -79, 0f); // 45: paused, ignored
        idle(20);
        click(R.id.btnStart); // 65: Resume after 30 s
        TestSupport.fix(40.003, -79, 9f); // 75: nothing open to close
        idle(3600);
        TestSupport.fix(40.004, -79, 0f); // 3685: opens
        idle(5);
        click(R.id.btnEnd); // 3690: End closes it, 5 s
        Trip trip = trip(0);
        // Three closed stops make 10 s + 5 s + 5 s = 20 s.
        assertEquals("00:00:20", trip.timeStop);
        // Elapsed runs from Start to End with the pause included: 3690 s.
        assertEquals(3690000, trip.elapsedTimeInMilliSeconds);
        assertEquals(30000, trip.pausedTimeInMilliSeconds);
        // 3690 − 30 s paused = 3660 s, shown as 01:01:00.
        assertEquals("01:01:00", trip.timeElapsed);
        // 3690 − 20 s of stops = 3670 s; paused time is not taken off here.
        assertEquals("01:01:10", trip.timeTravel); // elapsed less stop time, as saveTrip defines it

        // End while paused: that pause is paused time too.
        click(R.id.btnStart);
        idle(10);
        click(R.id.btnStart);
        idle(10);
        click(R.id.btnEnd);
        trip = trip(1);
        // Start, 10 s, Pause, 10 s, End gives 20 s elapsed, and the 10 s still paused at End is
        // counted as paused.
        assertEquals(20000, trip.elapsedTimeInMilliSeconds);
        assertEquals(10000, trip.pausedTimeInMilliSeconds);
    }

    @Test
    public void hudButtonShowsAndHidesMirroredSpeed() {
        activity = TestSupport.launchMain();
        View hud = activity.findViewById(R.id.txtHudSpeed);
        assertEquals(View.GONE, hud.getVisibility());
        click(R.id.btnHud);
        assertEquals(View.VISIBLE, hud.getVisibility());
        // A scaleY of −1 draws the speed upside down, which is the mirrored form.
        assertEquals(-1f, hud.getScaleY(), 0f);
        click(R.id.btnHud);
        assertEquals(View.GONE, hud.getVisibility());
    }

    /**
     * Sends one accelerometer reading with gravity split over x and y and z at zero, to the
     * listeners registered on this sensor.
     */
    private static void gravity(Sensor accel, float x, float y) {
        ShadowSensorManager sensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class));
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel).setValues(new float[]{x, y, 0}).build());
    }

    @Test
    public void turningTheDeviceShowsLandscapePanelWithTripFigures() {
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The sensor is added before launch so the activity finds an accelerometer when it
        // registers.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class)).addSensor(accel);
        activity = TestSupport.launchMain();
        click(R.id.btnStart);
        TestSupport.fix(40.000, -79, 10f);
        TestSupport.fix(40.010, -79, 30f);
        View land = activity.findViewById(R.id.layLandRoot), inner = activity.findViewById(R.id.layLand);
        // While upright the panel is invisible rather than gone.
        assertEquals(View.INVISIBLE, land.getVisibility());

        gravity(accel, -9.81f, 0); // reads 90°: turned left
        assertEquals(View.VISIBLE, land.getVisibility());
        // A 90° reading sets the inner layout's rotation to 270, and the 270° reading below sets
        // it to 90.
        assertEquals(270f, inner.getRotation(), 0f);
        for (int[] ids : new int[][]{{R.id.txtDistance, R.id.txtDistance1}, {R.id.txtMaxSpeed, R.id.txtMaxSpeed1},
                {R.id.txtAvgSpeed, R.id.txtAvgSpeed1}, {R.id.txtTimeElapsed, R.id.txtTimeElapsed1},
                {R.id.txtStartTime, R.id.txtStartTime1}, {R.id.txtAltitude, R.id.txtAltitude1}}) {
            // Each landscape label must show the same text as its portrait twin while the trip
            // runs.
            assertEquals(text(ids[0]), text(ids[1]));
        }
        gravity(accel, 9.81f, 0); // 270°
        assertEquals(90f, inner.getRotation(), 0f);
        gravity(accel, 0, 9.81f); // upright
        assertEquals(View.INVISIBLE, land.getVisibility());

        click(R.id.btnMap); // turning is ignored while the map panel is in
        gravity(accel, -9.81f, 0);
        assertEquals(View.INVISIBLE, land.getVisibility());
    }
}
