/*
 * Runs the live map screen. Location fixes arrive through updateLocation, which refreshes the
 * coordinate labels, starts a background reverse-geocode lookup, and updates the speed readout.
 * While a route is being recorded, it also draws the route as polyline segments and shows the
 * total distance. The map object arrives asynchronously in onMapReady, so every map call either
 * checks mMap for null or sits inside a catch. Camera-idle events recompute the map-width label.
 * Most button handlers end by sending a local SHOW_AD broadcast. Views are bound in onViewCreated,
 * so callers must not push locations or times before then.
 */
package com.cyvevia.speedometertm;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.cyvevia.speedometertm.utils.AppManager;
import com.cyvevia.speedometertm.utils.Compass;
import com.cyvevia.speedometertm.utils.UnitConverter;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class MapFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnCameraIdleListener {
    /**
     * Stays null until onMapReady, or until the callback in mapTypeClicked, hands over the map.
     * Code that uses it without a null check relies on a surrounding catch.
     */
    private GoogleMap mMap;

    /**
     * Becomes true only after centerMap succeeds. Until then, every updateLocation call tries to
     * center again.
     */
    private boolean isMapCentered = false;
    /**
     * Follow mode, toggled by btnTracking. While it is true, each update animates the camera onto
     * the new fix at zoom 18.
     */
    private boolean isTrackOn = false;
    /**
     * Route recording, set by startTracking and cleared by stopTracking. It gates the polyline
     * drawing and the track-distance label in update.
     */
    private boolean isTracking = false;
    /**
     * Nothing shown sets this back to true, so the starting-point marker is placed at most once
     * per fragment instance, even across several start/stop cycles.
     */
    private boolean needToSetStartPoint = true;
    /**
     * Allows only one GetAddressTask at a time. getAddress clears it when it launches a task, and
     * onPostExecute sets it again.
     */
    private boolean loadAddress = true;

    private Geocoder geocoder;

    private Compass compass;

    private TextView txtSpeed, txtTime, txtLat, txtLng, txtDistance, txtAddress, btnMapType, txtTrackDistance;
    private ImageView btnTracking;
    private SupportMapFragment mapFragment;
    /**
     * Holds the last fix passed to updateLocation. Several methods fill it lazily from
     * mMap.getMyLocation() when it is still null.
     */
    private Location currentLocation;
    /**
     * End point of the last drawn segment. Null means the next tracked fix starts a fresh line
     * instead of joining an old one.
     */
    private LatLng prevLatLng;

    /**
     * Must run before setListeners, which attaches a listener to the btnMapType field set here.
     */
    private void connectViews(View v) {
        txtSpeed = v.findViewById(R.id.txtSpeed);
        txtTrackDistance = v.findViewById(R.id.txtTrackDistance);
        txtTime = v.findViewById(R.id.txtTime);
        txtLat = v.findViewById(R.id.txtLat);
        txtLng = v.findViewById(R.id.txtLng);
        txtAddress = v.findViewById(R.id.txtAddress);
        txtDistance = v.findViewById(R.id.txtDistance);
        btnMapType = v.findViewById(R.id.btnMapType);
        btnTracking = v.findViewById(R.id.btnTracking);
    }

    /**
     * Wires every button on the screen. The SMS and share handlers send no SHOW_AD broadcast, and
     * the camera handler sends one only when permission is already granted.
     */
    private void setListeners(View v) {
        v.findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
                LocalBroadcastManager.getInstance(getActivity())
                        .sendBroadcast(new Intent(NVApplication.SHOW_AD));
            }
        });

        v.findViewById(R.id.btnPrevCord).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps the coordinate format backwards through 0, 1, 2 with wrap-around: from 0
                // it drops to -1 and becomes 2. It is saved before relabeling so the choice
                // persists.
                AppManager.getInstance().cordType--;
                if (AppManager.getInstance().cordType < 0) {
                    AppManager.getInstance().cordType = 2;
                }
                AppManager.getInstance().save();
                updateLatLngLabels();
                LocalBroadcastManager.getInstance(getActivity())
                        .sendBroadcast(new Intent(NVApplication.SHOW_AD));
            }
        });
        v.findViewById(R.id.btnNextCord).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps forwards with wrap-around: from 2 it rises to 3 and becomes 0.
                AppManager.getInstance().cordType++;
                if (AppManager.getInstance().cordType > 2) {
                    AppManager.getInstance().cordType = 0;
                }
                AppManager.getInstance().save();
                updateLatLngLabels();
                LocalBroadcastManager.getInstance(getActivity())
                        .sendBroadcast(new Intent(NVApplication.SHOW_AD));
            }
        });
        v.findViewById(R.id.btnCamera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without camera permission the request is made first, and
                // onRequestPermissionsResult opens the camera if the permission is granted.
                if (ContextCompat.checkSelfPermission(
                        getActivity(), Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    requestCameraPermissions();
                } else {
                    startActivity(new Intent(getActivity(), CameraActivity.class));
                    LocalBroadcastManager.getInstance(getActivity())
                            .sendBroadcast(new Intent(NVApplication.SHOW_AD));
                }
            }
        });

        v.findViewById(R.id.btnZoomIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (mMap != null) {
                        mMap.animateCamera(CameraUpdateFactory.zoomIn());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                LocalBroadcastManager.getInstance(getActivity())
                        .sendBroadcast(new Intent(NVApplication.SHOW_AD));
            }
        });
        v.findViewById(R.id.btnZoomOut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (mMap != null) {
                        mMap.animateCamera(CameraUpdateFactory.zoomOut());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                LocalBroadcastManager.getInstance(getActivity())
                        .sendBroadcast(new Intent(NVApplication.SHOW_AD));
            }
        });
        v.findViewById(R.id.btnCurrentLocation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                centerMap();
                LocalBroadcastManager.getInstance(getActivity())
                        .sendBroadcast(new Intent(NVApplication.SHOW_AD));
            }
        });
        v.findViewById(R.id.btnTracking).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Calling update right away makes the camera jump to the current fix when follow
                // mode is switched on. With no fix yet, update returns at once.
                isTrackOn = !isTrackOn;
                view.setSelected(isTrackOn);
                update(currentLocation);
                LocalBroadcastManager.getInstance(getActivity())
                        .sendBroadcast(new Intent(NVApplication.SHOW_AD));
            }
        });
        v.findViewById(R.id.btnSMSYourLocation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // If there is neither a stored fix nor a map location, or mMap is still null,
                    // the resulting exception is caught below and nothing is sent.
                    if (currentLocation == null) {
                        currentLocation = mMap.getMyLocation();
                    }
                    // Locale.US keeps the decimal separator a dot whatever the device locale, and
                    // %f prints six decimals, so 12.5 becomes 12.500000.
                    String address =
                            String.format(Locale.US, "http://www.google.com/maps/place/%f,%f",
                                    currentLocation.getLatitude(), currentLocation.getLongitude());
                    Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                    // If no app handles this SMS-typed intent, the inner catch shows a toast
                    // instead of letting the outer catch silently swallow it.
                    smsIntent.setType("vnd.android-dir/mms-sms");
                    smsIntent.putExtra("sms_body", address);
                    try {
                        startActivity(smsIntent);
                    } catch (Exception ex) {
                        Toast.makeText(getActivity(), "SMS application not found", Toast.LENGTH_LONG).show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        v.findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (currentLocation == null) {
                        currentLocation = mMap.getMyLocation();
                    }
                    String address =
                            String.format(Locale.US, "http://www.google.com/maps/place/%f,%f",
                                    currentLocation.getLatitude(), currentLocation.getLongitude());
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, address);
                    // Wrapping the intent in a chooser lets the user pick any app that accepts
                    // plain text.
                    startActivity(Intent.createChooser(sharingIntent, "Share Location"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        btnMapType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mapTypeClicked();
                LocalBroadcastManager.getInstance(getActivity())
                        .sendBroadcast(new Intent(NVApplication.SHOW_AD));
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_map, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        connectViews(view);
        setListeners(view);

        mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        geocoder = new Geocoder(getActivity(), Locale.getDefault());

        compass = new Compass(getActivity());
        compass.setArrowImageView(view.findViewById(R.id.imgCompass));
        compass.setAzimuthTextView(view.findViewById(R.id.txtHeading), true);
        compass.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (compass != null) {
            compass.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (compass != null) {
            compass.start();
        }
    }

    /**
     * Only sets the flag and recenters. Drawing begins with the next fix passed to update.
     */
    public void startTracking() {
        isTracking = true;
        centerMap();
    }

    /**
     * Resetting prevLatLng keeps the next session from joining onto the old path. clear() removes
     * every polyline and marker, including the starting point.
     */
    public void stopTracking() {
        isTracking = false;
        prevLatLng = null;
        if (mMap != null) {
            mMap.clear();
        }
    }

    /**
     * txtTime is bound in onViewCreated, so calling this earlier throws a NullPointerException.
     */
    public void setTimeElapsed(String timeElapsed) {
        txtTime.setText(timeElapsed);
    }

    /**
     * Stores the fix before anything else, because updateLatLngLabels, getAddress and centerMap
     * all read currentLocation rather than the parameter.
     */
    public void updateLocation(Location location) {
        currentLocation = location;
        updateLatLngLabels();
        getAddress();
        update(location);
        if (!isMapCentered) {
            centerMap();
        }
    }

    /**
     * Refreshes the speed readout for every fix. When recording, it also extends the route and
     * shows the total distance reported by the host activity.
     */
    private void update(Location location) {
        if (location == null) {
            return;
        }
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        // Follow mode uses zoom 18, closer than the zoom 16 used by centerMap.
        if (isTrackOn && mMap != null) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18));
        }
        // Location.getSpeed() is in meters per second. It is converted to the unit system chosen
        // in AppManager and shown with one decimal.
        if (AppManager.getInstance().isMetric) {
            double speed = UnitConverter.mpsToKmh(location.getSpeed());
            txtSpeed.setText(getSpannableString(String.format(Locale.US, "%.1f", speed), "KM/H"));
        } else {
            double speed = UnitConverter.mpsToMph(location.getSpeed());
            txtSpeed.setText(getSpannableString(String.format(Locale.US, "%.1f", speed), "MPH"));
        }

        // Everything below runs only while a route is being recorded.
        if (!isTracking) {
            return;
        }

        if (prevLatLng != null) {
            if (mMap != null) {
                // A segment is drawn only when the position has changed, which avoids zero-length
                // lines. prevLatLng advances only when a segment is drawn.
                if (prevLatLng.latitude != latLng.latitude ||
                        prevLatLng.longitude != latLng.longitude) {
                    mMap.addPolyline(new PolylineOptions()
                            .add(prevLatLng, latLng)
                            .width(6)
                            .color(Color.BLUE)
                            .visible(true));
                    prevLatLng = latLng;
                }
            }
        } else {
            // If the map is not ready yet, prevLatLng stays null, so the next fix retries starting
            // the line.
            if (mMap != null) {
                prevLatLng = latLng;
                if (needToSetStartPoint) {
                    needToSetStartPoint = false;
                    mMap.addMarker(new MarkerOptions()
                            .title("Starting point")
                            .icon(BitmapDescriptorFactory
                                    .fromBitmap(BitmapFactory
                                            .decodeResource(getResources(), R.drawable.ic_pin)))
                            .position(new LatLng(location.getLatitude(), location.getLongitude())));
                }
            }
        }
        if (getActivity() != null) {
            // The cast requires the host activity to be MainActivity. The total comes from the
            // activity, not from the segments drawn here.
            double totalDistance = ((MainActivity) getActivity()).getDistanceInMeters();
            if (AppManager.getInstance().isMetric) {
                double distance = UnitConverter.meterToKm(totalDistance);
                txtTrackDistance.setText(getSpannableString(String.format(Locale.US, "%.2f", distance), "KM"));
            } else {
                double distance = UnitConverter.meterToMiles(totalDistance);
                // Both units show two decimals followed by the unit suffix in smaller text.
                txtTrackDistance.setText(getSpannableString(String.format(Locale.US, "%.2f", distance), "MIL"));
            }
        }
    }

    /**
     * Returns early if called before views are bound. cordType 0 uses the DMS converters, 1 the
     * DMM converter for both axes, and 2 plain decimal degrees with six places. Any other value
     * leaves the labels unchanged.
     */
    private void updateLatLngLabels() {
        if (txtLat == null || txtLng == null) {
            return;
        }
        // The catch covers a null mMap, leaving currentLocation null so the placeholders are
        // shown.
        try {
            if (currentLocation == null) {
                currentLocation = mMap.getMyLocation();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (currentLocation == null) {
            txtLat.setText("--:--");
            txtLng.setText("--:--");
        } else {
            switch (AppManager.getInstance().cordType) {
                case 0:
                    txtLat.setText(UnitConverter.convertLatitudeToDMS(currentLocation.getLatitude()));
                    txtLng.setText(UnitConverter.convertLongitudeToDMS(currentLocation.getLongitude()));
                    break;
                case 1:
                    txtLat.setText(UnitConverter.convertCoordinateToDMM(currentLocation.getLatitude()));
                    txtLng.setText(UnitConverter.convertCoordinateToDMM(currentLocation.getLongitude()));
                    break;
                case 2:
                    txtLat.setText(String.format(Locale.US, "%f°", currentLocation.getLatitude()));
                    txtLng.setText(String.format(Locale.US, "%f°", currentLocation.getLongitude()));
                    break;
            }
        }
    }

    /**
     * Moves the camera to the current fix at zoom 16. A null map or missing location throws inside
     * the try, which leaves isMapCentered false so the next updateLocation retries.
     */
    private void centerMap() {
        try {
            if (currentLocation == null) {
                currentLocation = mMap.getMyLocation();
            }
            LatLng latLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
            isMapCentered = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setOnCameraIdleListener(this);

        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setRotateGesturesEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);

        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mMap.setMyLocationEnabled(true);
    }

    @Override
    public void onCameraIdle() {
        calcDistance();
    }

    /**
     * Measures the visible map width along an east-west line at the latitude of the region's
     * center. Location.distanceTo returns meters, which are then formatted in the chosen unit
     * system.
     */
    private void calcDistance() {
        try {
            VisibleRegion visibleRegion = mMap.getProjection().getVisibleRegion();
            double leftLon = visibleRegion.latLngBounds.southwest.longitude;
            double rightLon = visibleRegion.latLngBounds.northeast.longitude;

            Location leftPoint = new Location("left");
            leftPoint.setLatitude(visibleRegion.latLngBounds.getCenter().latitude);
            leftPoint.setLongitude(leftLon);

            Location rightPoint = new Location("right");
            rightPoint.setLatitude(visibleRegion.latLngBounds.getCenter().latitude);
            rightPoint.setLongitude(rightLon);

            float mapWidth = leftPoint.distanceTo(rightPoint);

            // Imperial shows miles once the truncated value is at least 1, and whole feet below
            // that.
            if (!AppManager.getInstance().isMetric) {
                double miles = UnitConverter.meterToMiles(mapWidth);
                if ((int) miles > 0) {
                    txtDistance.setText(String.format("%s miles", stringDistance(miles)));
                } else {
                    txtDistance.setText(String.format("%d feet", (int) UnitConverter.meterToFeet(mapWidth)));
                }
            } else {
                // Metric shows truncated whole meters up to 1000, so 850.7 gives "850 m". Above
                // that it shows kilometers through stringDistance.
                if (mapWidth <= 1000) {
                    txtDistance.setText(String.format("%d m", (int) mapWidth));
                } else {
                    double km = UnitConverter.meterToKm(mapWidth);
                    txtDistance.setText(String.format("%s km", stringDistance(km)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats with at most two decimals, always rounding up, with no grouping separators and in
     * the device locale. For example, 1.231 gives "1.24" and 2.0 gives "2".
     */
    private String stringDistance(double distance) {
        NumberFormat formatter = NumberFormat.getNumberInstance();
        formatter.setMaximumFractionDigits(2);
        formatter.setRoundingMode(RoundingMode.UP);
        formatter.setGroupingUsed(false);
        return formatter.format(distance);
    }

    /**
     * Cycles through normal, satellite, hybrid, terrain and back to normal, and labels the button
     * with the new type. Any other map type matches no case and is left unchanged.
     */
    public void mapTypeClicked() {
        // Before the map is ready, this fetches it asynchronously and calls itself again once it
        // arrives, so the click is not lost.
        if (mMap == null) {
            if (mapFragment == null) return;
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
            case GoogleMap.MAP_TYPE_TERRAIN:
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                btnMapType.setText("Standard");
                break;
            case GoogleMap.MAP_TYPE_HYBRID:
                mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                btnMapType.setText("Terrain");
                break;
        }
    }

    /**
     * Skips fixes that arrive while a lookup is running, so the address shown belongs to the fix
     * at the moment the lookup started.
     */
    private void getAddress() {
        if (currentLocation == null) {
            return;
        }
        if (loadAddress) {
            loadAddress = false;
            new GetAddressTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    currentLocation.getLatitude(), currentLocation.getLongitude());
        }
    }

    /**
     * An inner class, so it reads the fragment's geocoder and writes its loadAddress and
     * txtAddress. It expects the latitude, then the longitude.
     */
    class GetAddressTask extends AsyncTask<Double, Void, String> {
        @Override
        protected String doInBackground(Double... args) {
            // When offline it returns an empty string without calling the geocoder, and
            // onPostExecute then keeps any earlier address.
            if (!isOnline()) return "";
            try {
                List<Address> addresses = geocoder.getFromLocation(args[0], args[1], 1);
                if (addresses.size() == 0) {
                    return "";
                }
                Address address = addresses.get(0);
                String street = address.getAddressLine(0);
                String state = address.getAdminArea();
                String city = address.getLocality();
                String country = address.getCountryName();
                String postalCode = address.getPostalCode();

                String result = "";
                // A non-empty first address line other than the "Unnamed Road" placeholder is
                // returned on its own, and the remaining fields are ignored.
                if (street != null && street.length() > 0 && !street.contentEquals("Unnamed Road")) {
                    result += street;
                    return result;
                }
                // Otherwise each non-empty part is appended with a trailing ", ". With a state "X"
                // and a country "Y" this builds "X, Y, ".
                if (state != null && state.length() > 0) {
                    result += state;
                    result += ", ";
                }
                if (city != null && city.length() > 0) {
                    result += city;
                    result += ", ";
                }
                if (country != null && country.length() > 0) {
                    result += country;
                    result += ", ";
                }
                if (postalCode != null && postalCode.length() > 0) {
                    result += postalCode;
                    result += ", ";
                }
                if (result.length() > 0) {
                    // Removes the final two-character separator, so "X, Y, " becomes "X, Y".
                    result = result.substring(0, result.length() - 2);
                }
                return result;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached only after an exception; a failed lookup behaves like an empty result.
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            result = result.replace("Unnamed Road, ", "");
            result = result.replace("Unnamed Road,", "");
            result = result.replace("Unnamed Road", "");
            loadAddress = true;
            if (txtAddress != null) {
                if (result.length() > 0) {
                    txtAddress.setText(result);
                    txtAddress.setVisibility(View.VISIBLE);
                } else {
                    if (txtAddress.getText().length() == 0) {
                        txtAddress.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * If the fragment is detached, getContext() is null; the resulting exception is caught and the
     * method reports offline.
     */
    public boolean isOnline() {
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm != null ? cm.getActiveNetworkInfo() : null;
            return netInfo != null && netInfo.isConnectedOrConnecting();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Shrinks the unit suffix to 76% of the value's size. For "36.0" plus "KM/H", the span covers
     * characters 4 to 8.
     */
    private SpannableString getSpannableString(String value, String addition) {
        SpannableString ss = new SpannableString(value + addition);
        ss.setSpan(new RelativeSizeSpan(0.76f), value.length(),
                (value + addition).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    private void requestCameraPermissions() {
        // The request code 100 is the one checked in onRequestPermissionsResult.
        requestPermissions(new String[]{Manifest.permission.CAMERA}, 100);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 100 must match the code used in requestCameraPermissions. An empty grantResults (a
        // cancelled request) counts as refused.
        if (requestCode == 100) {
            boolean allGranted = grantResults.length > 0;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            if (allGranted) {
                // Once permission is granted, the camera opens without the SHOW_AD broadcast that
                // the button sends.
                startActivity(new Intent(getActivity(), CameraActivity.class));
            } else {
                showGotItDialog();
            }
            return;
        }
    }

    /**
     * Shown after a refusal. The got-it button dismisses the dialog and asks for permission again,
     * which can repeat indefinitely. The close button cancels it, and the cancel listener does
     * nothing further.
     */
    private void showGotItDialog() {
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.dialog_got_it);

        dialog.findViewById(R.id.gotItBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                requestCameraPermissions();
            }
        });
        dialog.findViewById(R.id.closeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
            }
        });
        // The fullscreen translucent theme only shows the content layout, so the window background
        // drawable is what fills the rest of the screen.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#AA000000")));
        dialog.show();
    }
}
