/*
 * Brings the app up as a launcher would and renders one frame. WeatherServer's main runs first
 * through reflection, the launcher class comes from the package manager, and Robolectric takes
 * that class through setup. One GPS fix then goes through the shadow LocationManager. The main
 * looper is idled between real sleeps so that other threads can post their results, and the decor
 * view is drawn to a PNG.
 */
package com.cyvevia.speedometertm;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, its host: launches the manifest's launcher activity with
 * location granted and the weather stand-in running, gives it one fix and writes what the screen
 * shows to target/screen.png. Not a test: `mvn test -Pstart` runs it, the test command does not.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The class is looked up by name, so WeatherServer must be in the default package;
        // anything main throws arrives wrapped in InvocationTargetException.
        Class.forName("WeatherServer").getMethod("main", String[].class).invoke(null, (Object) new String[0]);
        Application app = RuntimeEnvironment.getApplication();
        // Without these grants MainActivity starts PermissionsActivity and finishes, as
        // StartGateTest shows.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup runs create, start, postCreate, resume and visible, so the decor view is laid out
        // before it is drawn.
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8584);
        fix.setLongitude(2.2945);
        fix.setAltitude(35);
        fix.setSpeed(16.7f);
        fix.setBearing(72);
        fix.setAccuracy(4);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(fix);
        // Thirty rounds of 100 ms give background work about three seconds to post to the main
        // looper.
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        ShadowLooper.idleMainLooper();

        View root = activity.getWindow().getDecorView();
        // createBitmap throws if the decor view was laid out with zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/screen.png");
    }
}
