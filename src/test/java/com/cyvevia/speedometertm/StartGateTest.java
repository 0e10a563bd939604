/*
 * Checks the location gate. Launching MainActivity without permission hands off to
 * PermissionsActivity and finishes. A denial leaves the gate open, the Allow button asks again,
 * and a grant opens MainActivity and finishes the gate. The test plays the system's part by
 * calling onRequestPermissionsResult itself, with the request code recorded by ShadowActivity.
 */
package com.cyvevia.speedometertm;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartGateTest {
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private static final int D = PackageManager.PERMISSION_DENIED, G = PackageManager.PERMISSION_GRANTED;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
    }

    // Last activity started, past the permission dialog's intents.
    private static String started(ShadowActivity shadow) {
        String name = null;
        // Drains the whole queue and skips intents without a component, so a later call sees only
        // newer starts. The result is null when nothing with a component was started.
        for (Intent i; (i = shadow.getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null) name = i.getComponent().getClassName();
        }
        return name;
    }

    @Test
    public void gateAsksForLocationUntilGrantedThenOpensMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(main.isFinishing());
        PermissionsActivity gate = Robolectric.buildActivity(PermissionsActivity.class, started).setup().get();
        ShadowActivity shadow = shadowOf(gate);
        PermissionsRequest asked = shadow.getLastRequestedPermission();
        assertArrayEquals(LOCATION, asked.requestedPermissions);
        // Both answers are denied, so the gate must neither finish nor start anything.
        gate.onRequestPermissionsResult(asked.requestCode, LOCATION, new int[]{D, D});
        assertFalse(gate.isFinishing());
        assertNull(started(shadow));
        gate.findViewById(R.id.btnAllow).performClick();
        // Java evaluates the old asked before the assignment, so this proves the button made a
        // fresh request rather than leaving the old one last.
        assertNotSame(asked, asked = shadow.getLastRequestedPermission());
        assertArrayEquals(LOCATION, asked.requestedPermissions);
        // The shadow grant comes before the callback, so the app's permission state agrees with
        // the G, G results.
        shadowOf(gate.getApplication()).grantPermissions(LOCATION);
        gate.onRequestPermissionsResult(asked.requestCode, LOCATION, new int[]{G, G});
        assertEquals(MainActivity.class.getName(), started(shadow));
        assertTrue(gate.isFinishing());
        // The manifest's launcher stays MainActivity, so the gate is reached only through it.
        assertEquals(MainActivity.class.getName(),
                gate.getPackageManager().getLaunchIntentForPackage(gate.getPackageName()).getComponent().getClassName());
    }
}
