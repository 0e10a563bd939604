/*
 * Tests the trip library list and the trip detail screen against trips stored through
 * ActiveAndroid. save persists a trip with fixed times, distance, top speed and a three-point
 * route stored as JSON. The list test reads rows by adapter position and drives rename, open and
 * swipe-to-delete. The detail test reads views by id and checks the map through its test hooks.
 * Singletons are reset before each test.
 */
package com.cyvevia.speedometertm;

import android.Manifest;
import android.content.Intent;
import android.view.*;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.*;

import com.activeandroid.query.Select;
import com.cyvevia.speedometertm.models.Trip;
import com.cyvevia.speedometertm.utils.JsonUtils;
import com.google.android.gms.maps.*;
import com.google.android.gms.maps.model.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.lang.reflect.Field;
import java.util.*;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * Three points heading north-east: the first and last become the detail map's markers, and
     * together they bound the expected camera centre.
     */
    private static final List<LatLng> ROUTE = Arrays.asList(
            new LatLng(40.44, -79.99), new LatLng(40.45, -79.98), new LatLng(40.46, -79.97));

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
    }

    private static Trip save(String name) {
        Trip t = new Trip();
        t.name = name;
        t.timeElapsed = "01:02:03"; t.timeTravel = "00:50:00"; t.timeStop = "00:12:03";
        // 3723000 ms is 1 h 2 min 3 s elapsed; 723000 ms is 12 min 3 s paused, which leaves 3000 s
        // of movement.
        t.elapsedTimeInMilliSeconds = 3723000; t.pausedTimeInMilliSeconds = 723000;
        // 12345.6 m shows as 12.35 km; 25 m/s is 25 × 3.6 = 90 km/h.
        t.distanceInMeters = 12345.6; t.maxSpeed = 25;
        t.arrPoints = JsonUtils.toJsonArray(ROUTE).toString();
        t.save();
        return t;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String name(RecyclerView list, int i) {
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so this
        // only works for rows on screen.
        return text(list.findViewHolderForAdapterPosition(i).itemView, R.id.txtName);
    }

    private static Trip find(Trip t) {
        // Returns null once the trip has been deleted, which the swipe checks rely on.
        return new Select().from(Trip.class).where("Id = ?", t.getId()).executeSingle();
    }

    @Test
    public void libraryListsRenamesDeletesAndOpensTrips() throws Exception {
        // With an empty database, the first launch shows the empty-list text.
        View empty = Robolectric.buildActivity(LibraryActivity.class).setup().get().findViewById(R.id.libraryEmptyTextView);
        assertEquals(View.VISIBLE, empty.getVisibility());

        save("A");
        Trip b = save("B"), c = save("C");
        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        empty = activity.findViewById(R.id.libraryEmptyTextView);
        assertEquals(View.GONE, empty.getVisibility());
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // The newest trip comes first: C was saved last, so it heads the list.
        assertEquals("C B A", name(list, 0) + " " + name(list, 1) + " " + name(list, 2));
        View row0 = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("12.35km", text(row0, R.id.txtDistance));
        // The list shows time as hours and minutes only; the 3 seconds are dropped.
        assertEquals("01h 02min", text(row0, R.id.txtTime));

        row0.findViewById(R.id.btnEdit).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("Commute");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Commute", name(list, 0));
        assertEquals("Commute", find(c).name);

        // Row 1 is B; tapping it opens the detail screen with B's database id as the id extra.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(LibItemDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals((long) b.getId(), open.getLongExtra("id", -1));

        // The swipe callback is reachable only by this private field.
        Field f = ItemTouchHelper.class.getDeclaredField("mCallback");
        f.setAccessible(true);
        // The ItemTouchHelper is the list's first item decoration; its callback is taken from that
        // helper.
        ItemTouchHelper.Callback swipe = (ItemTouchHelper.Callback) f.get(list.getItemDecorationAt(0));
        // A left swipe deletes the row's trip from the database and the list, so A moves up to
        // position 1.
        swipe.onSwiped(list.findViewHolderForAdapterPosition(1), ItemTouchHelper.LEFT);
        ShadowLooper.idleMainLooper();
        assertNull(find(b));
        assertEquals("A", name(list, 1));
        // Two more swipes at position 0 remove Commute, then A; the same empty-text view becomes
        // visible again.
        for (int i = 0; i < 2; i++) {
            swipe.onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(0, new Select().from(Trip.class).execute().size());
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    @Test
    public void detailShowsTotalsRouteControlsAndShares() {
        Trip trip = save("Ride");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LibItemDetailActivity.class);
        // An id with no stored trip makes the detail activity finish at once.
        assertTrue(Robolectric.buildActivity(LibItemDetailActivity.class, new Intent(intent).putExtra("id", 999L))
                .setup().get().isFinishing());
        LibItemDetailActivity activity = Robolectric.buildActivity(LibItemDetailActivity.class,
                intent.putExtra("id", (long) trip.getId())).setup().get();
        View root = activity.getWindow().getDecorView();
        assertEquals("12.35 KM", text(root, R.id.txtDistance));
        // The detail screen shows seconds and a spaced unit, unlike the list's "12.35km".
        assertEquals("01h 02min 03sec", text(root, R.id.txtTime));
        assertEquals("00h 50min 00sec", text(root, R.id.txtTravelTime));
        assertEquals("00h 12min 03sec", text(root, R.id.txtStopTime));
        // 12345.6 m / 3000 s ≈ 4.115 m/s, which is 14.8 km/h.
        assertEquals("14.8 KM/H", text(root, R.id.txtAvgSpeed)); // 3000 s unpaused
        assertEquals("90.0 KM/H", text(root, R.id.txtMaxSpeed));

        // A one-element array lets the lambda hand the map out, since a lambda cannot assign a
        // local variable.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mapLibDetail))
                .getMapAsync(g -> map[0] = g);
        ShadowLooper.idleMainLooper();
        GoogleMap m = map[0];
        // Half a second of looper time lets delayed map drawing run before markers and lines are
        // read.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        List<Marker> mk = m.getMarkersForTest();
        assertEquals(2, mk.size());
        // The titles are "Star point" and "End point", set at the route's first and last points.
        assertEquals("Star point" + ROUTE.get(0), mk.get(0).getTitle() + mk.get(0).getPosition());
        assertEquals("End point" + ROUTE.get(2), mk.get(1).getTitle() + mk.get(1).getPosition());
        assertEquals(1, m.getPolylinesForTest().size());
        assertEquals(ROUTE, m.getPolylinesForTest().get(0).getPoints());
        LatLng centre = m.getCameraPosition().target;
        // The camera centre must fall strictly inside the route's bounding box.
        assertTrue(centre.latitude > 40.44 && centre.latitude < 40.46 && centre.longitude > -79.99 && centre.longitude < -79.97);
        assertTrue(text(root, R.id.txtMapDistance).matches("[\\d.,]+ (m|km)"));

        root.findViewById(R.id.btnMapType).performClick();
        assertEquals("Satellite", text(root, R.id.btnMapType));
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, m.getMapType());
        float zoom = m.getCameraPosition().zoom;
        root.findViewById(R.id.btnZoomIn).performClick();
        // Each zoom button changes the camera zoom by exactly one level.
        assertEquals(zoom + 1, m.getCameraPosition().zoom, 0.001f);
        root.findViewById(R.id.btnZoomOut).performClick();
        assertEquals(zoom, m.getCameraPosition().zoom, 0.001f);

        root.findViewById(R.id.btnShare).performClick();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // Share first asks for WRITE_EXTERNAL_STORAGE with request code 136.
        assertEquals(136, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Robolectric records the permission request as a started activity; taking it off the
        // queue leaves the share chooser as the next one.
        shadow.getNextStartedActivity(); // permission UI
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Result 0 is PERMISSION_GRANTED, which lets the share go ahead with a chooser wrapping an
        // ACTION_SEND intent.
        activity.onRequestPermissionsResult(136, request.requestedPermissions, new int[]{0});
        Intent send = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String summary = send.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text uses the short time form "01h 02m 03s", not the screen's "min"/"sec".
        for (String s : new String[]{"Avg Speed 14.8 KM/H", "Max Speed 90.0 KM/H", "Start Lat ", "End Lat ",
                "Elapsed Time 01h 02m 03s", "Distance 12.35 KM"})
            assertTrue(summary, summary.contains(s));
    }
}
