/*
 * Exercises the map panel of the main screen: sliding it in and out, cycling and storing the
 * coordinate format, cycling map types, zoom, follow mode, track recording, reverse-geocoded
 * addresses, the scale label, SMS and share links, and the camera permission flow. setUp launches
 * the main activity, finds the MapFragment in fragContainer and captures its GoogleMap through
 * getMapAsync. The helpers read views inside the fragment and idle the looper after clicks, so
 * posted work has run before each assertion.
 */
package com.cyvevia.speedometertm;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.location.*;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.*;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// App classes instrumented: their System.currentTimeMillis follows the looper clock.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.cyvevia.speedometertm")
public class MapPanelTest {
    private MainActivity act;
    private MapFragment fragment;
    private GoogleMap map;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        act = TestSupport.launchMain();
        // The MapFragment already sits in fragContainer before the panel is opened.
        fragment = (MapFragment) act.getSupportFragmentManager().findFragmentById(R.id.fragContainer);
        ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map = m);
        // Idling runs the getMapAsync callback so map is set before any test starts.
        ShadowLooper.idleMainLooper();
    }

    private View v(int id) {
        return fragment.getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) v(id)).getText().toString();
    }

    private void click(int id, int times) {
        // All presses are made first, then the looper idles once.
        for (int i = 0; i < times; i++) v(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static Location fix(double lat) {
        // Only the latitude varies; the longitude and the 25 m/s speed stay fixed.
        return TestSupport.fix(lat, -79.982222, 25f);
    }

    private void assertCamera(Location at, float zoom) {
        CameraPosition c = map.getCameraPosition();
        // Latitude, longitude and zoom are joined into one string, so a failure shows all three;
        // the doubles must match exactly.
        assertEquals(at.getLatitude() + "," + at.getLongitude() + "@" + zoom, c.target.latitude + "," + c.target.longitude + "@" + c.zoom);
    }

    @Test
    public void mapPanelShowsFixFormatsTypesZoomFollowAndTrack() {
        View box = act.findViewById(R.id.fragContainer);
        act.findViewById(R.id.btnMap).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // After one second of animation, the panel rests at x = 0; back slides it to x = its own
        // width, off the right edge.
        assertEquals(0, box.getX(), 0);
        act.onBackPressed();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(box.getWidth(), box.getX(), 0);

        Location first = fix(40.446111);
        assertEquals("90.0KM/H", text(R.id.txtSpeed));
        // The first fix centres the camera on it at zoom 16.
        assertCamera(first, 16);
        // Degrees-minutes-seconds, degrees with decimal minutes (0.446111 × 60 = 26.767′), and
        // decimal degrees.
        String[] coords = {"40°26'46\"N 79°58'56\"W", "40°26.767' -79°58.933'", "40.446111° -79.982222°"};
        // Next goes 0→1→2 and wraps to 0; Prev from 0 wraps to 2. The index is also stored under
        // cordType.
        int[] after = {0, 1, 2, 0, 2};
        for (int i = 0; i < 5; i++) {
            if (i > 0) click(i < 4 ? R.id.btnNextCord : R.id.btnPrevCord, 1);
            assertEquals(coords[after[i]], text(R.id.txtLat) + " " + text(R.id.txtLng));
            assertEquals(after[i], act.getSharedPreferences("settings", 0).getInt("cordType", 0));
        }
        for (String type : new String[]{"Satellite2", "Hybrid4", "Terrain3", "Standard1"}) {
            click(R.id.btnMapType, 1);
            // Each press moves to the next type, and the label is checked with the map's type
            // constant, for example Satellite with 2.
            assertEquals(type, text(R.id.btnMapType) + map.getMapType());
        }
        click(R.id.btnZoomIn, 1);
        assertCamera(first, 17);
        click(R.id.btnZoomOut, 2);
        // From 17, two zoom-outs reach 15.
        assertCamera(first, 15);

        click(R.id.btnTracking, 1);
        // In follow mode, the next fix moves the camera to it at zoom 18.
        assertCamera(fix(40.456111), 18);

        act.findViewById(R.id.btnStart).performClick();
        fix(40.446111);
        // Two fixes while recording give one polyline and a single "Starting point" marker.
        Location last = fix(40.456111);
        assertEquals(1, map.getPolylinesForTest().size());
        assertEquals("1Starting point", map.getMarkersForTest().size() + map.getMarkersForTest().get(0).getTitle());
        // The track distance is the straight distance between the two fixes, in km with two
        // decimals.
        assertEquals(String.format(Locale.US, "%.2fKM", first.distanceTo(last) / 1000), text(R.id.txtTrackDistance));
        assertEquals("00:00:20", text(R.id.txtTime));

        act.findViewById(R.id.btnEnd).performClick();
        // Ending the trip clears every marker and polyline.
        assertTrue(map.getMarkersForTest().isEmpty() && map.getPolylinesForTest().isEmpty());
    }

    @Test
    public void addressIsStreetOrPartsAndKeptOnEmptyAnswer() throws Exception {
        // AsyncTasks run inline, so each geocoding lookup finishes inside fix().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The fragment's Geocoder is private.
        Field f = MapFragment.class.getDeclaredField("geocoder");
        f.setAccessible(true);
        Geocoder g = (Geocoder) f.get(fragment);
        String parts = "PA, Pgh, US, 15213";
        String[] streets = {"5th Ave", "Unnamed Road", null, "Offline St"};
        // A real street is shown as is; "Unnamed Road" falls back to the joined area parts. An
        // empty result and an offline lookup both leave the last text in place.
        String[] shown = {"5th Ave", parts, parts, parts};
        Address a = new Address(Locale.US);
        a.setAdminArea("PA");
        a.setLocality("Pgh");
        a.setCountryName("US");
        a.setPostalCode("15213");
        for (int i = 0; i < 4; i++) {
            a.setAddressLine(0, streets[i]);
            shadowOf(g).setFromLocation(streets[i] == null ? Collections.emptyList() : Collections.singletonList(a));
            if (i == 3) shadowOf(act.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
            // Each pass moves 0.01° north so every fix is a new position.
            fix(40.44 + i / 100.0);
            assertEquals(shown[i], text(R.id.txtAddress));
            assertEquals(View.VISIBLE, v(R.id.txtAddress).getVisibility());
        }
    }

    private float width() {
        // Measures the ground distance, in metres, across the visible region at its centre
        // latitude.
        LatLngBounds b = map.getProjection().getVisibleRegion().latLngBounds;
        float[] d = new float[1];
        double lat = b.getCenter().latitude;
        Location.distanceBetween(lat, b.southwest.longitude, lat, b.northeast.longitude, d);
        return d[0];
    }

    private static String up(double v) {
        // Rounds up to two decimals and drops trailing zeros, so 1.2301 becomes "1.24" and 1.50
        // becomes "1.5".
        return new BigDecimal(v).setScale(2, RoundingMode.UP).stripTrailingZeros().toPlainString();
    }

    @Test
    public void scaleLabelIsVisibleWidthInUnits() {
        fix(40.44);
        // At zoom 16 the width is shown as whole metres; three zoom-outs widen the view enough to
        // switch to km.
        assertEquals((int) width() + " m", text(R.id.txtDistance));
        click(R.id.btnZoomOut, 3);
        assertEquals(up(width() / 1000) + " km", text(R.id.txtDistance));

        act.findViewById(R.id.btnImperial).performClick();
        click(R.id.btnZoomIn, 3);
        // Feet are metres / 0.3048 and miles are metres / 1609.344, with the same whole-number and
        // rounded-up forms.
        assertEquals((int) (width() / 0.3048) + " feet", text(R.id.txtDistance));
        click(R.id.btnZoomOut, 3);
        assertEquals(up(width() / 1609.344) + " miles", text(R.id.txtDistance));
    }

    @Test
    public void smsAndShareSendMapLink() {
        fix(40.446111);
        // The link uses the fix's decimal latitude and longitude.
        String link = "http://www.google.com/maps/place/40.446111,-79.982222";
        click(R.id.btnSMSYourLocation, 1);
        Intent sms = shadowOf(act).getNextStartedActivity();
        // The SMS is an ACTION_VIEW intent with the link in sms_body.
        assertEquals(Intent.ACTION_VIEW + link, sms.getAction() + sms.getStringExtra("sms_body"));

        click(R.id.btnShare, 1);
        Intent chooser = shadowOf(act).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER + Intent.ACTION_SEND + "text/plain" + link,
                chooser.getAction() + send.getAction() + send.getType() + send.getStringExtra(Intent.EXTRA_TEXT));
    }

    // Answers as the system does, through Activity.dispatchActivityResult.
    private ShadowActivity.PermissionsRequest answer(boolean granted) {
        // Only CAMERA may have been requested; the answer is sent back under that request's own
        // code.
        ShadowActivity.PermissionsRequest r = shadowOf(act).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, r.requestedPermissions);
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", r.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{granted ? 0 : -1});
        shadowOf(act).internalCallDispatchActivityResult("@android:requestPermissions:", r.requestCode, -1, data);
        ShadowLooper.idleMainLooper();
        return r;
    }

    private void assertCameraOpened() {
        assertEquals(CameraActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cameraAsksPermissionThenOpens() {
        // A refusal shows a dialog. Close only dismisses it, while Got It dismisses it and asks
        // again, so a new request is recorded.
        for (int id : new int[]{R.id.closeBtn, R.id.gotItBtn}) {
            click(R.id.btnCamera, 1);
            ShadowActivity.PermissionsRequest refused = answer(false);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            dialog.findViewById(id).performClick();
            assertFalse(dialog.isShowing());
            assertEquals(id == R.id.gotItBtn, refused != shadowOf(act).getLastRequestedPermission());
        }
        // The request left open by Got It is granted, which opens the camera.
        answer(true);
        assertCameraOpened();

        // Once the permission is held, the button opens the camera without asking.
        shadowOf(act.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(R.id.btnCamera, 1);
        assertCameraOpened();
    }
}
