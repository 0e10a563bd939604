/*
 * Shows one saved trip: onCreate loads the Trip row whose id arrives in the launching intent,
 * fills the distance, speed and time views through initInfo, then asks for the map fragment's map
 * asynchronously. When onMapReady delivers the map, a delayed task parses the trip's stored points
 * into arrPositions, draws start and end markers and the route line, and fits the camera to the
 * route. Each camera stop triggers calcDistance, which shows the visible map width as a scale. The
 * share button needs storage permission, snapshots the map and sends the image with the text built
 * by shareInfo, which reads the filled views and arrPositions.
 */
package com.cyvevia.speedometertm;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.activeandroid.query.Select;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.cyvevia.speedometertm.models.Trip;
import com.cyvevia.speedometertm.utils.AppManager;
import com.cyvevia.speedometertm.utils.CustomTypefaceSpan;
import com.cyvevia.speedometertm.utils.JsonUtils;
import com.cyvevia.speedometertm.utils.Typefaces;
import com.cyvevia.speedometertm.utils.UnitConverter;

import java.io.ByteArrayOutputStream;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Implements OnMapReadyCallback to receive the map from getMapAsync and OnCameraIdleListener to
 * refresh the map-width text after every camera movement.
 */
public class LibItemDetailActivity extends AppCompatActivity implements
        OnMapReadyCallback, GoogleMap.OnCameraIdleListener {

    /**
     * Stat views written once by initInfo; txtMapDistance is rewritten on each camera idle, and
     * shareInfo reads txtAvgSpeed, txtMaxSpeed and txtDistance back as text.
     */
    private TextView txtDistance, txtTime, txtTravelTime, txtStopTime, txtAvgSpeed,
            txtMaxSpeed, txtMapDistance;
    /**
     * Its label follows the map type chosen in mapTypeClicked.
     */
    private TextView btnMapType;
    /**
     * Its height sets the camera fit area once the route is drawn.
     */
    private View layMap;
    /**
     * The record loaded in onCreate; every other method assumes it is non-null because onCreate
     * finishes the activity otherwise.
     */
    private Trip trip;
    private SupportMapFragment mapFragment;
    /**
     * Null until onMapReady or the callback in mapTypeClicked assigns it, so the handlers that
     * touch it either check for null or catch the exception.
     */
    private GoogleMap mMap;

    /**
     * Matches the request made by the share button with the result handled in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_STORAGE = 136;

    /**
     * Filled only inside the delayed task in onMapReady, so it stays null before that task runs or
     * if parsing fails; shareInfo depends on its try block for that case.
     */
    private List<LatLng> arrPositions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lib_item_detail);

        // The same broadcast is sent again on back navigation, so the ad request goes out both on
        // entry and on exit.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(NVApplication.SHOW_AD));

        if (getIntent() == null) {
            finish();
            return;
        }

        if (getIntent().getExtras() == null) {
            finish();
            return;
        }

        // getLong gives 0 when the extra is missing; the lookup below then decides whether the
        // activity stays open.
        long tripId = getIntent().getExtras().getLong("id");
        trip = new Select()
                .from(Trip.class)
                .where("Id = ?", tripId)
                .executeSingle();

        // Without a matching row there is nothing to display, so the activity closes before any
        // view or the map is set up.
        if (trip == null) {
            finish();
            return;
        }

        layMap = findViewById(R.id.layMap);
        txtDistance = findViewById(R.id.txtDistance);
        txtTime = findViewById(R.id.txtTime);
        txtTravelTime = findViewById(R.id.txtTravelTime);
        txtStopTime = findViewById(R.id.txtStopTime);
        txtAvgSpeed = findViewById(R.id.txtAvgSpeed);
        txtMaxSpeed = findViewById(R.id.txtMaxSpeed);
        txtMapDistance = findViewById(R.id.txtMapDistance);
        btnMapType = findViewById(R.id.btnMapType);

        // Must run after the views above are bound and after trip is known to be non-null, since
        // it writes every stat view from trip fields.
        initInfo();

        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.mapLibDetail);

        // The map is delivered later to onMapReady; until then mMap is null.
        mapFragment.getMapAsync(this);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Without permission the click only asks for it; onRequestPermissionsResult
                    // clicks this button again once everything is granted, which repeats this path
                    // with permission in place.
                    if (!hasPermission()) {
                        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        ActivityCompat.requestPermissions(LibItemDetailActivity.this, permissions, REQUEST_CODE_STORAGE);
                        return;
                    }
                    // The snapshot arrives on a callback, so building and launching the share
                    // intent happens there rather than here.
                    mMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                        @Override
                        public void onSnapshotReady(Bitmap bitmap) {
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("image/png");
                            Uri photoUri = getImageUri(LibItemDetailActivity.this, bitmap);
                            // A failed save yields a null Uri; the share then carries only the
                            // text summary.
                            if (photoUri != null)
                                sendIntent.putExtra(Intent.EXTRA_STREAM, photoUri);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareInfo());
                            startActivity(Intent.createChooser(sendIntent, "Share"));
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        btnMapType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mapTypeClicked();
            }
        });

        findViewById(R.id.btnZoomIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The map may not have arrived yet, so zoom clicks before onMapReady do
                    // nothing.
                    if (mMap != null)
                        mMap.animateCamera(CameraUpdateFactory.zoomIn());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.btnZoomOut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (mMap != null)
                        mMap.animateCamera(CameraUpdateFactory.zoomOut());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.btnCurrentLocation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                centerMap();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The parent handles the navigation first; the ad broadcast follows as on entry.
        super.onBackPressed();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(NVApplication.SHOW_AD));
    }

    /**
     * Builds a plain-text summary: average and maximum speed copied from the displayed views with
     * their units, start and end coordinates in degree-minute-second form when the route has at
     * least two points, elapsed time, and distance.
     */
    private String shareInfo() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Avg Speed ").append(txtAvgSpeed.getText()).append("\n");
        stringBuilder.append("Max Speed ").append(txtMaxSpeed.getText()).append("\n");

        // arrPositions may still be null if the map task has not run; the resulting exception is
        // caught here so the coordinate lines are simply left out and the rest of the summary is
        // still built.
        try {
            if (arrPositions.size() > 1) {
                LatLng start = arrPositions.get(0);
                LatLng end = arrPositions.get(arrPositions.size() - 1);

                stringBuilder.append("Start Lat ")
                        .append(UnitConverter.convertLatitudeToDMS(start.latitude))
                        .append(" Lon ")
                        .append(UnitConverter.convertLongitudeToDMS(start.longitude))
                        .append("\n");

                stringBuilder.append("End Lat ")
                        .append(UnitConverter.convertLatitudeToDMS(end.latitude))
                        .append(" Lon ")
                        .append(UnitConverter.convertLongitudeToDMS(end.longitude))
                        .append("\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // timeElapsed is stored as three colon-separated parts, so "01:05:30" becomes "Elapsed
        // Time 01h 05m 30s".
        String[] times = trip.timeElapsed.split(":");
        stringBuilder.append("Elapsed Time ").append(times[0]).append("h ")
                .append(times[1]).append("m ").append(times[2]).append("s").append("\n");
        stringBuilder.append("Distance ").append(txtDistance.getText());

        return stringBuilder.toString();
    }

    /**
     * Saves the bitmap into the device's image store through MediaStore and returns the content
     * location as a Uri, or null when insertImage reports no path.
     */
    public static Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        if (path == null) {
            return null;
        } else {
            return Uri.parse(path);
        }
    }

    /**
     * Checks only the write-storage permission, since that is the single permission the share flow
     * requests.
     */
    private boolean hasPermission() {
        return ContextCompat.checkSelfPermission(LibItemDetailActivity.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the share request is handled; any other request code is ignored.
        switch (requestCode) {
            case REQUEST_CODE_STORAGE: {
                // An empty result array, which the platform delivers when the request is
                // cancelled, counts as not granted, so the share is not retried in that case.
                boolean granted = grantResults.length > 0;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }

                if (granted) {
                    // Re-runs the share click now that permission exists, so the user does not
                    // have to tap again.
                    findViewById(R.id.btnShare).performClick();
                }
            }
            break;
        }
    }

    /**
     * getMyLocation returns null when the location layer is off or no fix exists, and mMap itself
     * may be null; either way the exception is caught and the camera stays put.
     */
    private void centerMap() {
        try {
            LatLng latLng = new LatLng(mMap.getMyLocation().getLatitude(),
                    mMap.getMyLocation().getLongitude());
            // Zoom 16 gives a street-level view around the user's current position.
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cycles the map type Standard → Satellite → Hybrid → Terrain → Standard and relabels the
     * button to the new type; any other current type matches no case and is left unchanged.
     */
    public void mapTypeClicked() {
        // If the map has not arrived yet, this requests it, stores it, and calls itself again so
        // the click still takes effect; with no fragment the click is dropped.
        if (mMap == null) {
            if (mapFragment == null)
                return;

            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    mMap = googleMap;
                    mapTypeClicked();
                }
            });
            return;
        }

        switch (mMap.getMapType()) {
            case GoogleMap.MAP_TYPE_NORMAL:
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                btnMapType.setText("Satellite");
                break;
            case GoogleMap.MAP_TYPE_SATELLITE:
                mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                btnMapType.setText("Hybrid");
                break;
            case GoogleMap.MAP_TYPE_HYBRID:
                mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                btnMapType.setText("Terrain");
                break;
            case GoogleMap.MAP_TYPE_TERRAIN:
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                btnMapType.setText("Standard");
                break;
        }
    }

    /**
     * Fills distance, average speed, max speed and the three duration views from the trip, using
     * km and km/h when AppManager reports metric and miles and mph otherwise.
     */
    private void initInfo() {
        // Moving time in hours from AppManager, taken from the elapsed and paused times, is the
        // divisor for average speed.
        float hourDiff = AppManager.getInstance().getHours(trip.elapsedTimeInMilliSeconds, trip.pausedTimeInMilliSeconds);
        if (AppManager.getInstance().isMetric) {
            double distance_km = UnitConverter.meterToKm(trip.distanceInMeters);
            // A zero divisor would give infinity or NaN, so a trip with no moving time shows 0
            // average speed.
            double speedKmH = hourDiff == 0 ? 0 : distance_km / hourDiff;

            SpannableString distanceText = new SpannableString(String.format(Locale.US, "%.2f %s",
                    distance_km,
                    "KM"));
            // The last two characters are the "KM" suffix, drawn at half size in the Arial face;
            // for 12.3456 km the text is "12.35 KM" and the span covers characters 6 to 8.
            distanceText.setSpan(new RelativeSizeSpan(0.5f), distanceText.length() - 2, distanceText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            distanceText.setSpan(new CustomTypefaceSpan("", Typefaces.get(LibItemDetailActivity.this, getString(R.string.font_arial))), distanceText.length() - 2, distanceText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            txtDistance.setText(distanceText);

            SpannableString avgSpeedText = new SpannableString(String.format(Locale.US, "%.1f %s",
                    speedKmH,
                    "KM/H"));
            // The last four characters are "KM/H", shrunk to three quarters; "45.0 KM/H" gets the
            // span from 5 to 9.
            avgSpeedText.setSpan(new RelativeSizeSpan(0.75f), avgSpeedText.length() - 4, avgSpeedText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            avgSpeedText.setSpan(new CustomTypefaceSpan("", Typefaces.get(LibItemDetailActivity.this, getString(R.string.font_arial))), avgSpeedText.length() - 4, avgSpeedText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            txtAvgSpeed.setText(avgSpeedText);

            SpannableString maxSpeedText = new SpannableString(String.format(Locale.US, "%.1f %s",
                    UnitConverter.mpsToKmh(trip.maxSpeed),
                    "KM/H"));
            maxSpeedText.setSpan(new RelativeSizeSpan(0.75f), maxSpeedText.length() - 4, maxSpeedText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            maxSpeedText.setSpan(new CustomTypefaceSpan("", Typefaces.get(LibItemDetailActivity.this, getString(R.string.font_arial))), maxSpeedText.length() - 4, maxSpeedText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            txtMaxSpeed.setText(maxSpeedText);
        } else {
            double distance_miles = UnitConverter.meterToMiles(trip.distanceInMeters);
            double speedMilesPerH = hourDiff == 0 ? 0 : distance_miles / hourDiff;

            SpannableString distanceText = new SpannableString(String.format(Locale.US, "%.2f %s",
                    distance_miles,
                    "MIL"));
            // The imperial suffixes "MIL" and "MPH" are three characters, so the spans start three
            // characters from the end instead of two or four.
            distanceText.setSpan(new RelativeSizeSpan(0.5f), distanceText.length() - 3, distanceText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            distanceText.setSpan(new CustomTypefaceSpan("", Typefaces.get(LibItemDetailActivity.this, getString(R.string.font_arial))), distanceText.length() - 3, distanceText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            txtDistance.setText(distanceText);

            SpannableString avgSpeedText = new SpannableString(String.format(Locale.US, "%.1f %s",
                    speedMilesPerH,
                    "MPH"));
            avgSpeedText.setSpan(new RelativeSizeSpan(0.75f), avgSpeedText.length() - 3, avgSpeedText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            avgSpeedText.setSpan(new CustomTypefaceSpan("", Typefaces.get(LibItemDetailActivity.this, getString(R.string.font_arial))), avgSpeedText.length() - 3, avgSpeedText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            txtAvgSpeed.setText(avgSpeedText);

            SpannableString maxSpeedText = new SpannableString(String.format(Locale.US, "%.1f %s",
                    UnitConverter.mpsToMph(trip.maxSpeed),
                    "MPH"));
            maxSpeedText.setSpan(new RelativeSizeSpan(0.75f), maxSpeedText.length() - 3, maxSpeedText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            maxSpeedText.setSpan(new CustomTypefaceSpan("", Typefaces.get(LibItemDetailActivity.this, getString(R.string.font_arial))), maxSpeedText.length() - 3, maxSpeedText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            txtMaxSpeed.setText(maxSpeedText);
        }

        // The fixed span positions fit parts of two characters each: "01:23:45" becomes "01h 23min
        // 45sec", where index 2 is "h", 6 to 9 is "min" and 12 to 15 is "sec", and each unit is
        // drawn at half size in the Arial face.
        String[] times = trip.timeElapsed.split(":");
        SpannableString spannableString = new SpannableString(String.format(Locale.US, "%sh %smin %ssec", times[0], times[1], times[2]));
        spannableString.setSpan(new RelativeSizeSpan(0.5f), 2, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new CustomTypefaceSpan("", Typefaces.get(LibItemDetailActivity.this, getString(R.string.font_arial))), 2, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannableString.setSpan(new RelativeSizeSpan(0.5f), 6, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new CustomTypefaceSpan("", Typefaces.get(LibItemDetailActivity.this, getString(R.string.font_arial))), 6, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannableString.setSpan(new RelativeSizeSpan(0.5f), 12, 15, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new CustomTypefaceSpan("", Typefaces.get(LibItemDetailActivity.this, getString(R.string.font_arial))), 12, 15, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        txtTime.setText(spannableString);

        // Stop time uses the same layout and span positions as elapsed time, so it expects the
        // same two-character parts.
        times = trip.timeStop.split(":");
        spannableString = new SpannableString(String.format(Locale.US, "%sh %smin %ssec", times[0], times[1], times[2]));
        spannableString.setSpan(new RelativeSizeSpan(0.5f), 2, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new CustomTypefaceSpan("", Typefaces.get(LibItemDetailActivity.this, getString(R.string.font_arial))), 2, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannableString.setSpan(new RelativeSizeSpan(0.5f), 6, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new CustomTypefaceSpan("", Typefaces.get(LibItemDetailActivity.this, getString(R.string.font_arial))), 6, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannableString.setSpan(new RelativeSizeSpan(0.5f), 12, 15, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new CustomTypefaceSpan("", Typefaces.get(LibItemDetailActivity.this, getString(R.string.font_arial))), 12, 15, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        txtStopTime.setText(spannableString);

        // Travel time is formatted the same way, from the trip's timeTravel field.
        times = trip.timeTravel.split(":");
        spannableString = new SpannableString(String.format(Locale.US, "%sh %smin %ssec", times[0], times[1], times[2]));
        spannableString.setSpan(new RelativeSizeSpan(0.5f), 2, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new CustomTypefaceSpan("", Typefaces.get(LibItemDetailActivity.this, getString(R.string.font_arial))), 2, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannableString.setSpan(new RelativeSizeSpan(0.5f), 6, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new CustomTypefaceSpan("", Typefaces.get(LibItemDetailActivity.this, getString(R.string.font_arial))), 6, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannableString.setSpan(new RelativeSizeSpan(0.5f), 12, 15, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new CustomTypefaceSpan("", Typefaces.get(LibItemDetailActivity.this, getString(R.string.font_arial))), 12, 15, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        txtTravelTime.setText(spannableString);
    }

    /**
     * Receives the map once it is ready, stores it for the other handlers, registers the
     * camera-idle listener, sets gestures and compass, schedules route drawing and turns on the
     * location layer when permitted.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setOnCameraIdleListener(this);
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setRotateGesturesEnabled(true);
        // The built-in location button is hidden because btnCurrentLocation performs that job
        // through centerMap.
        mMap.getUiSettings().setMyLocationButtonEnabled(false);

        if (trip != null)
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Parses the stored point list; if it is empty, get(0) below throws and
                        // the outer catch skips markers, line and camera, leaving arrPositions as
                        // an empty list.
                        arrPositions = JsonUtils.toLatLngList(new JSONArray(trip.arrPoints));

                        // Blue marks the first recorded point and green the last; with a single
                        // point both markers sit at the same place.
                        mMap.addMarker(new MarkerOptions()
                                .title("Star point")
                                .position(arrPositions.get(0))
                                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE)));

                        mMap.addMarker(new MarkerOptions()
                                .title("End point")
                                .position(arrPositions.get(arrPositions.size() - 1))
                                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));

                        mMap.addPolyline(new PolylineOptions().addAll(arrPositions)
                                .width(6)
                                .color(Color.BLUE)
                                .visible(true));

                        // The bounds cover every route point, so the camera fit shows the whole
                        // trip.
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        for (LatLng latLng : arrPositions) {
                            builder.include(latLng);
                        }

                        LatLngBounds latLngBounds = builder.build();
                        int width = getResources().getDisplayMetrics().widthPixels;
                        int height = layMap.getHeight();
                        // Padding is 12 percent of the screen width, for example 129 pixels on a
                        // 1080-pixel-wide screen, keeping the markers off the map edges.
                        int padding = (int) (width * 0.12);

                        // This has its own catch so a failed camera move leaves the markers and
                        // line already drawn; the move also fires onCameraIdle when it ends.
                        try {
                            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, width, height, padding));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 500);

        // The location layer needs fine or coarse location permission; with neither, the method
        // ends here and the route drawing scheduled above still runs.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        mMap.setMyLocationEnabled(true);
    }

    @Override
    public void onCameraIdle() {
        calcDistance();
    }

    /**
     * Measures the straight-line distance in metres between the west and east edges of the visible
     * area at its centre latitude and shows it in units that suit its size.
     */
    private void calcDistance() {
        try {
            VisibleRegion visibleRegion = mMap.getProjection().getVisibleRegion();
            double west = visibleRegion.latLngBounds.southwest.longitude;
            double east = visibleRegion.latLngBounds.northeast.longitude;

            // width of the visible map, measured along its middle latitude
            Location left = new Location("left");
            left.setLatitude(visibleRegion.latLngBounds.getCenter().latitude);
            left.setLongitude(west);

            Location right = new Location("right");
            right.setLatitude(visibleRegion.latLngBounds.getCenter().latitude);
            right.setLongitude(east);

            float distance = left.distanceTo(right);
            // Imperial shows whole-mile values in miles and anything under one mile in feet: 2.3
            // miles prints as miles, while 0.7 truncates to 0 and switches to feet.
            if (!AppManager.getInstance().isMetric) {
                double miles = UnitConverter.meterToMiles(distance);
                if ((int) miles > 0) {
                    txtMapDistance.setText(String.format("%s miles", stringDistance(miles)));
                } else {
                    int feet = (int) UnitConverter.meterToFeet(distance);
                    txtMapDistance.setText(String.format(Locale.US, "%d feet", feet));
                }
            } else {
                // Metric shows whole metres up to 1000 and switches to kilometres above that, so
                // 850 m stays "850 m" while 2400 m becomes "2.4 km".
                if (distance <= 1000) {
                    txtMapDistance.setText(String.format(Locale.US, "%d m", (int) distance));
                } else {
                    double kmDis = UnitConverter.meterToKm(distance);
                    txtMapDistance.setText(String.format("%s km", stringDistance(kmDis)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats with at most two decimals, rounding up and without thousands separators, in the
     * device's default locale; 1.234 gives "1.24" and 1234.5 gives "1234.5", and some locales use
     * a comma as the decimal mark.
     */
    private String stringDistance(double dis) {
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setMaximumFractionDigits(2);
        format.setRoundingMode(RoundingMode.UP);
        format.setGroupingUsed(false);
        return format.format(dis);
    }
}
