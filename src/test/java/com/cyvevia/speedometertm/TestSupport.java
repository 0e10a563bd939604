/*
 * Gives the Robolectric tests one way to bring up MainActivity with location already granted, feed
 * it GPS fixes on the looper's simulated clock, read its labels and clear static state left by
 * earlier tests. Tests reset first, then launch, then send fixes, because a fix reaches only the
 * listeners the activity registered during setup. The weather server is started once and kept for
 * later tests.
 */
package com.cyvevia.speedometertm;

import android.Manifest;
import android.location.Location;
import android.widget.TextView;
import android.location.LocationManager;
import android.os.SystemClock;

import com.android.billingclient.api.BillingClient;
import com.cyvevia.speedometertm.utils.AudioManager;
import com.cyvevia.speedometertm.weather.YahooWeatherHelper;
import com.google.android.gms.ads.rewarded.RewardedAd;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/** Launches the app's screens as the app does and feeds them location fixes. */
final class TestSupport {
    /**
     * Read and set only inside the synchronized startWeatherServer. While it stays true, later
     * tests in the same sandbox skip the start.
     */
    private static boolean weatherServerStarted;

    static MainActivity launchMain() {
        // Granting first keeps MainActivity from handing off to PermissionsActivity and finishing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Gives LocationManager's GPS provider a fix 10 s (the request's interval) after the last one. */
    static Location fix(double lat, double lon, float speedMps) {
        // Advancing first spaces consecutive fixes 10 s apart on the looper clock. After Start and
        // idle(3), three fixes put the trip at 3 + 30 = 33 s.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setSpeed(speedMps);
        location.setAltitude(120);
        location.setAccuracy(5);
        location.setBearing(90);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(manager).simulateLocation(location);
        // Runs what the fix posted, so the labels reflect it when this returns.
        ShadowLooper.idleMainLooper();
        return location;
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static synchronized void startWeatherServer() throws Exception {
        if (!weatherServerStarted) {
            // If main throws, the flag stays false and the next call tries again.
            Class.forName("WeatherServer").getMethod("main", String[].class).invoke(null, (Object) new String[0]);
            weatherServerStarted = true;
        }
    }

    /** Singletons outlive a test in Robolectric's sandbox: forget what an earlier test left. */
    static void resetSingletons() throws Exception {
        // Reflection puts private statics back: YahooWeatherHelper's instance becomes null and
        // NVApplication's resumedActivities becomes zero. This keeps what an earlier test fetched
        // or resumed from carrying over.
        Field instance = YahooWeatherHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field resumed = NVApplication.class.getDeclaredField("resumedActivities");
        resumed.setAccessible(true);
        resumed.set(null, 0);
        // Any alert still playing is stopped, and rewarded ads and purchases are turned off, so
        // one test's setting does not leak into the next.
        AudioManager.getInstance().stopAlert();
        RewardedAd.setAvailableForTest(false);
        BillingClient.setPurchasableForTest(null);
    }
}
