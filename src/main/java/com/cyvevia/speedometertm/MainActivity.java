/*
 * Drives the main speedometer screen. Fused location updates arrive through onLocationChanged,
 * which feeds the gauge needle, the speed texts, the trip statistics, the map panel and the
 * weather helper. A three-state trip machine (stop, play, pause), driven by the start and End
 * buttons, decides whether fixes add route points, distance, max speed and stopped time; End saves
 * a Trip and then resets the counters. Unit, vehicle, north and temperature choices are flags on
 * the AppManager singleton that the redraw methods read, so each toggle saves its flag and then
 * redraws. Most taps also broadcast SHOW_AD, which this activity receives itself and turns into a
 * rate-limited interstitial ad.
 */
package com.cyvevia.speedometertm;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.cyvevia.speedometertm.models.Trip;
import com.cyvevia.speedometertm.utils.AppManager;
import com.cyvevia.speedometertm.utils.AudioManager;
import com.cyvevia.speedometertm.utils.CompassMagnetic;
import com.cyvevia.speedometertm.utils.JsonUtils;
import com.cyvevia.speedometertm.utils.UnitConverter;
import com.cyvevia.speedometertm.weather.WeatherCallBack;
import com.cyvevia.speedometertm.weather.WeatherInfo;
import com.cyvevia.speedometertm.weather.YahooWeatherHelper;
import com.cyvevia.speedometertm.widgets.GaugeView;
import com.cyvevia.speedometertm.widgets.SpeedLimitView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Views are bound once in onCreate. The trip counters below change on location fixes during
 * TrackPlay and on the pause, resume and End taps.
 */
public class MainActivity extends AppCompatActivity {

	protected final static String TAG = "NarKira";
    /**
     * Minimum gap between two interstitials, 60 000 ms. lastAdShown starts at onCreate time, so no
     * interstitial appears in the first minute either.
     */
    private static final long AdInterval = 60 * 1000;

	/**
	 * Request code passed to startResolutionForResult and matched in onActivityResult to restart
	 * location updates.
	 */
	protected static final int REQUEST_CHECK_SETTINGS = 1;

	/**
	 * Location updates are requested every 10 s and accepted no faster than every 5 s, half of
	 * that interval.
	 */
	public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;

	public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS =
			UPDATE_INTERVAL_IN_MILLISECONDS / 2;

	/**
	 * Needle angles in degrees. Zero speed sits at 49, and each dial's top speed maps to 49 + 260
	 * = 309, just under the 310 upper bound passed to setAngleRange.
	 */
	public static final float MIN_ANGLE = 49f;
	public static final float MAX_ANGLE = 310f;

	private ImageView btnBike, btnCar, btnSpeedLimit, btnImperial, btnMetric, imgSpeedometer, btnMagneticNorth, btnTrueNorth, btnEnd, btnFaren, btnCelsius, btnStart, btnTabWeather, btnTabCompass, btnTabTrack;
	private TextView btnTrackingState, txtSunriseSunset, txtVisibility, txtSpeedDir, txtCondition, txtLow, txtHigh, txtTempType, txtTemp, txtDate, txtCity, txtGPSCourse, txtLng, txtLat, txtSpeed, txtHudSpeed, txtAltitude1, txtStartTime1, txtMaxSpeed1, txtAvgSpeed1, txtDistance1, txtTimeElapsed1, txtMaxSpeed, txtAltitude, txtAvgSpeed, txtDistance, txtTimeElapsed, txtStartTime;
	private View laySpeedometer, layLand, layWeather, layCompass, layTrack, layLandRoot;
	private GaugeView gaugeView;
	private FrameLayout fragContainer;
	private SpeedLimitView speedLimitView;

	private FusedLocationProviderClient mFusedLocationClient;
	protected Location currentLocation;
	protected LocationRequest mLocationRequest;
	/**
	 * Set only after a location request succeeds and cleared only after removal succeeds.
	 * startLocationUpdates checks it, so a call after a successful request returns early.
	 */
	protected Boolean mRequestingLocationUpdates = false;
    /**
     * Wall-clock time of the last interstitial that actually appeared, compared against
     * AdInterval.
     */
    private long lastAdShown;

    /**
     * Forwards only the newest fix of each batch to onLocationChanged, the same entry point used
     * by getLastLocation.
     */
    private final LocationCallback mLocationCallback = new LocationCallback() {
		@Override
		public void onLocationResult(LocationResult locationResult) {
			super.onLocationResult(locationResult);
			onLocationChanged(locationResult.getLastLocation());
		}
	};

	private CompassMagnetic compass;
	private OrientationEventListener myOrientationEventListener;
	private MapFragment mapFragment;

	/**
	 * Trip state machine; the start and End click handlers perform every transition.
	 */
	private TrackStatus trackStatus = TrackStatus.TrackStop;
	/**
	 * Last bucketed device rotation. -1 means none yet, so the first recognised bucket is always
	 * applied.
	 */
	private int screenDegree = -1;
	/**
	 * Total milliseconds during which the trip recorded zero speed, closed spells only.
	 */
	private long stopTimeMilliSeconds = 0;
	/**
	 * Wall-clock start of the current zero-speed spell, or 0 when the device is moving or no spell
	 * is open.
	 */
	private long stopTimeStart = 0;
	/**
	 * Wall-clock time of the last pause tap, or 0 when not paused. The delta is handed to
	 * AppManager on resume or on save.
	 */
	private long pausedTime = 0;

	/**
	 * Highest fix speed seen while tracking, in metres per second as Location reports it.
	 */
	private double maxSpeed = 0;
	/**
	 * Sum of straight-line distances between consecutive distinct fixes during TrackPlay.
	 */
	private double distanceInMeters = 0;

	/**
	 * Fixes of the current trip, with exact repeats of the previous point skipped; serialized to
	 * JSON on save.
	 */
	private final List<LatLng> routePoints = new ArrayList<>();
	/**
	 * Last point added to the route, or null before the first fix of a trip.
	 */
	private LatLng prevLatLng;

	/**
	 * Top speed of each dial face. Combined with the per-unit angle factors in updateSpeed, each
	 * one maps to 260 degrees of needle travel: 130 × 2, 260 × 1, 52 × 5 and 104 × 2.5.
	 */
	private final int kCarMaxMPH = 130;
	private final int kCarMaxKM = 260;
	private final int kBikeMaxMPH = 52;
	private final int kBikeMaxKM = 104;

	/**
	 * Top of the currently shown dial in its display unit. Set by changeSpeedometerType and used
	 * to clamp the needle and the low/high markers.
	 */
	private int currentMaxLimitedSpeed = 0;

	/**
	 * Speed-limit settings pushed in through updateSpeedLimitInfo, compared in updateSpeed against
	 * the clamped display-unit speed.
	 */
	private boolean isLowSpeedEnabled = false;
	private boolean isHighSpeedEnabled = false;
	private int lowSpeed = 0;
	private int highSpeed = 0;
	/**
	 * True while the remove-ads fragment opened from this screen is on the back stack.
	 * onBackPressed uses it to pop that fragment instead of sending the task to the back.
	 */
	private boolean isRemoveAdsShowing = false;

	/**
	 * Toggles between 0 and 1 on each tick to alternate the two dot drawables.
	 */
	private int dotIndex;
	private final Handler handler = new Handler();

	// Blinks the tracking dot and refreshes the elapsed time every second.
	private final Runnable dotRunnable = new Runnable() {
		@Override
		public void run() {
			dotIndex = (dotIndex + 1) % 2;

			if (dotIndex == 0) {
				btnTrackingState.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dot_active, 0, 0, 0);
			} else {
				btnTrackingState.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dot_in_active, 0, 0, 0);
			}

			// The same elapsed string goes to the portrait label, the landscape label and the map
			// panel.
			txtTimeElapsed.setText(AppManager.getInstance().elapsedTime());
			txtTimeElapsed1.setText(AppManager.getInstance().elapsedTime());
			mapFragment.setTimeElapsed(AppManager.getInstance().elapsedTime());

			// The runnable reposts itself every second until pause, End or onDestroy removes it.
			handler.postDelayed(this, 1000);
		}
	};

	/**
	 * Binds every view field. It must run before initListeners and changeSpeedometerType, which
	 * dereference these fields.
	 */
	private void connectViews() {
		btnSpeedLimit = findViewById( R.id.btnSpeedLimit );
		btnBike = findViewById(R.id.btnBike);
		btnCar = findViewById(R.id.btnCar);
		btnImperial = findViewById(R.id.btnImperial);
		btnMetric = findViewById(R.id.btnMetric);
		btnTrackingState = findViewById(R.id.btnTrackingState);
		btnStart = findViewById(R.id.btnStart);
		btnEnd = findViewById(R.id.btnEnd);
		laySpeedometer = findViewById(R.id.laySpeedometer);
		imgSpeedometer = findViewById(R.id.imgSpeedometer);
		gaugeView = findViewById(R.id.gaugeView);
		btnTabTrack = findViewById( R.id.btnTabTrack );
		btnTabCompass = findViewById( R.id.btnTabCompass );
		btnTabWeather = findViewById( R.id.btnTabWeather );
		layTrack = findViewById( R.id.layTrack );
		layCompass = findViewById( R.id.layCompass );
		layWeather = findViewById( R.id.layWeather );
		fragContainer = findViewById( R.id.fragContainer );
		txtStartTime = findViewById( R.id.txtStartTime );
		txtTimeElapsed = findViewById( R.id.txtTimeElapsed );
		txtDistance = findViewById( R.id.txtDistance );
		txtAvgSpeed = findViewById( R.id.txtAvgSpeed );
		txtMaxSpeed = findViewById( R.id.txtMaxSpeed );
		txtAltitude = findViewById( R.id.txtAltitude );
		layLandRoot = findViewById( R.id.layLandRoot );
		layLand = findViewById( R.id.layLand );
		txtStartTime1 = findViewById( R.id.txtStartTime1 );
		txtTimeElapsed1 = findViewById( R.id.txtTimeElapsed1 );
		txtDistance1 = findViewById( R.id.txtDistance1 );
		txtAvgSpeed1 = findViewById( R.id.txtAvgSpeed1 );
		txtMaxSpeed1 = findViewById( R.id.txtMaxSpeed1 );
		txtAltitude1 = findViewById( R.id.txtAltitude1 );
		txtSpeed = findViewById( R.id.txtSpeed );
		txtHudSpeed = findViewById( R.id.txtHudSpeed );
		txtLat = findViewById( R.id.txtLat );
		txtLng = findViewById( R.id.txtLng );
		txtGPSCourse = findViewById( R.id.txtGPSCourse );
		btnTrueNorth = findViewById( R.id.btnTrueNorth );
		btnMagneticNorth = findViewById( R.id.btnMagneticNorth );
		txtCity = findViewById( R.id.txtCity );
		txtDate = findViewById( R.id.txtDate );
		txtTemp = findViewById( R.id.txtTemp );
		txtTempType = findViewById( R.id.txtTempType );
		txtHigh = findViewById( R.id.txtHigh );
		txtLow = findViewById( R.id.txtLow );
		txtCondition = findViewById( R.id.txtCondition );
		txtSpeedDir = findViewById( R.id.txtSpeedDir );
		txtVisibility = findViewById( R.id.txtVisibility );
		txtSunriseSunset = findViewById( R.id.txtSunriseSunset );

		btnCelsius = findViewById( R.id.btnCelsius );
		btnFaren = findViewById( R.id.btnFaren );
		speedLimitView = findViewById( R.id.speedLimitView );

        // The remove-ads button is hidden when either removal flag is already set.
        if ( AppManager.getInstance().isAdsRemovedWithRewardedVideo() || AppManager.getInstance().isAdsRemoved ) {
            findViewById( R.id.btnRemoveAds ).setVisibility( View.GONE );
        }

        // Adds the remove-ads screen on top, on the back stack, so the back button pops it. Its
        // callback hides this button once either removal flag becomes true.
        findViewById( R.id.btnRemoveAds ).setOnClickListener( view -> {
		    isRemoveAdsShowing = true;
            getSupportFragmentManager().beginTransaction().add( R.id.fragContainerRA, RemoveAdsFragment.getInstance( () -> {
    			if ( AppManager.getInstance().isAdsRemovedWithRewardedVideo() || AppManager.getInstance().isAdsRemoved ) {
    				view.setVisibility( View.GONE );
    			}
            } ) ).addToBackStack( "" ).commit();
		} );
	}

	/**
	 * Wires the layout, orientation and click listeners. The orientation listener is only created
	 * here; onResume enables it and onPause disables it.
	 */
	private void initListeners() {
		// One-shot layout pass. The landscape layer gets the root's width and height swapped, is
		// rotated 90 degrees, and is shifted so its centre matches the root's centre.
		layLandRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					// Removed first, so the resizing below runs once and not again on later layout
					// passes, including the one setLayoutParams causes.
					layLandRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {
					layLandRoot.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}

				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) layLand.getLayoutParams();

				layoutParams.width = layLandRoot.getHeight();
				layoutParams.height = layLandRoot.getWidth();

				layLand.setLayoutParams(layoutParams);

				layLand.setRotation( 90 );

				// Example: a 1080×1920 root gives a 1920×1080 layer moved to x = -(1920 - 1080) /
				// 2 = -420 and y = 420. Its centre then lands at (540, 960), the root's centre, so
				// after rotation it covers the root.
				layLand.setX( -(layLandRoot.getHeight() - layLandRoot.getWidth()) / 2 );
				layLand.setY( ( layLandRoot.getHeight() - layLandRoot.getWidth()) / 2 );
			}
		});

		// Switches between the portrait screen and the rotated landscape layer from raw sensor
		// degrees, independent of the activity's own rotation.
		myOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
			@Override
			public void onOrientationChanged(int degrees) {
				if (degrees == OrientationEventListener.ORIENTATION_UNKNOWN) {
					return;
				}

				// While the map panel is slid in (x at 0), orientation changes are ignored.
				if ( fragContainer.getX() == 0 ) {
					return;
				}

				int rotation = -1;

				// Degrees are bucketed with dead zones between buckets. A reading in a gap gives
				// -1 and changes nothing, and both upright and upside-down readings map to 0,
				// which is portrait.
				if (degrees >= 340 || degrees < 20) {
					rotation = 0;
				} else if (degrees >= 70 && degrees < 110) {
					rotation = 90;
				} else if (degrees >= 160 && degrees < 200) {
					rotation = 0;
				} else if (degrees >= 250 && degrees < 290) {
					rotation = 270;
				}

				if (rotation == -1) {
					return;
				}

				if (screenDegree == rotation) {
					return;
				}

				screenDegree = rotation;

				// A sideways rotation shows the landscape layer, turned 90 or 270 degrees to match
				// the side the device leans to.
				if ( screenDegree != 0  ) {
					layLandRoot.setVisibility( View.VISIBLE );

					if ( screenDegree == 270 ) {
						layLand.setRotation( 90 );
					} else {
						layLand.setRotation( 270 );
					}
				} else {
					layLandRoot.setVisibility( View.INVISIBLE );
				}
			}
		};

		// Each tap moves Stop to Play (start tracking), Play to Pause (freeze the timer) or Pause
		// to Play (resume). The End button becomes visible on any tap.
		btnStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				btnEnd.setVisibility(View.VISIBLE);
				LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent(NVApplication.SHOW_AD));

				if (trackStatus == TrackStatus.TrackStop) {
					mapFragment.startTracking();
					btnTrackingState.setText(getString(R.string.tracking_on));
					btnStart.setImageResource(R.drawable.btn_pause);
					// Status is set to TrackPlay before setStartTime, which returns early while
					// the status is TrackStop.
					trackStatus = TrackStatus.TrackPlay;
					handler.post(dotRunnable);
					AppManager.getInstance().startDate();
					setStartTime();
				} else if (trackStatus == TrackStatus.TrackPlay) {
					// Pausing stops the blinking and the timer refresh, so the elapsed labels stay
					// frozen until resume.
					handler.removeCallbacks(dotRunnable);
					btnTrackingState.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dot_in_active, 0, 0, 0);
					btnTrackingState.setText(getString(R.string.tracking_paused));
					trackStatus = TrackStatus.TrackPause;
					btnStart.setImageResource(R.drawable.btn_resume);

					pausedTime = System.currentTimeMillis();

					// An open zero-speed spell is closed at pause, so the pause itself is not
					// counted as stopped time.
					if (stopTimeStart > 0) {
						stopTimeMilliSeconds += (System.currentTimeMillis() - stopTimeStart);
						stopTimeStart = 0;
					}
				} else {
					handler.post(dotRunnable);
					btnTrackingState.setText(getString(R.string.tracking_on));
					trackStatus = TrackStatus.TrackPlay;
					btnStart.setImageResource(R.drawable.btn_pause);

					// Example: paused at 10 000 ms and resumed at 25 000 ms adds 15 000 ms of
					// paused time to AppManager.
					if ( pausedTime > 0 ) {
						AppManager.getInstance().addPausedTime( System.currentTimeMillis() - pausedTime );
					}

					pausedTime = 0;
				}
			}
		});

		// Ends the trip from either Play or Pause, saves it and resets the counters.
		btnEnd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent(NVApplication.SHOW_AD));
				// Cleared so the next trip's first fix does not measure distance from this trip's
				// last point.
				prevLatLng = null;

				trackStatus = TrackStatus.TrackStop;
				mapFragment.stopTracking();

				btnStart.setImageResource(R.drawable.btn_start);
				handler.removeCallbacks(dotRunnable);
				btnTrackingState.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dot_in_active, 0, 0, 0);
				btnTrackingState.setText(getString(R.string.tracking_off));
				btnEnd.setVisibility(View.GONE);

				// saveTrip must run before refreshInfo, which zeroes the distance, speed and time
				// values it reads.
				saveTrip();

				refreshInfo();
			}
		});

		// Shows or hides the HUD speed text, which onCreate mirrors vertically.
		findViewById(R.id.btnHud).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (txtHudSpeed.getVisibility() == View.GONE) {
					txtHudSpeed.setVisibility(View.VISIBLE);
				} else {
					txtHudSpeed.setVisibility(View.GONE);
				}

				LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent(NVApplication.SHOW_AD));
			}
		});

		findViewById(R.id.btnMap).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Slides the map panel from its off-screen x (its own width) to 0; onBackPressed
				// slides it back.
				fragContainer.animate().x( 0 ).setDuration( 300 );
				LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent(NVApplication.SHOW_AD));
			}
		});

		findViewById(R.id.btnTabLibrary).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(MainActivity.this, LibraryActivity.class));
			}
		});

		// The three tabs exclude each other. The chosen tab is selected and its layer visible,
		// while the others are made INVISIBLE so they keep their layout space.
		btnTabTrack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				btnTabTrack.setSelected(true);
				btnTabCompass.setSelected(false);
				btnTabWeather.setSelected(false);

				layTrack.setVisibility(View.VISIBLE);
				layCompass.setVisibility(View.INVISIBLE);
				layWeather.setVisibility(View.INVISIBLE);

				LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent(NVApplication.SHOW_AD));
			}
		});

		btnTabCompass.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				btnTabTrack.setSelected(false);
				btnTabCompass.setSelected(true);
				btnTabWeather.setSelected(false);

				layTrack.setVisibility(View.INVISIBLE);
				layCompass.setVisibility(View.VISIBLE);
				layWeather.setVisibility(View.INVISIBLE);

				LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent(NVApplication.SHOW_AD));
			}
		});

		btnTabWeather.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				btnTabTrack.setSelected(false);
				btnTabCompass.setSelected(false);
				btnTabWeather.setSelected(true);

				layTrack.setVisibility(View.INVISIBLE);
				layCompass.setVisibility(View.INVISIBLE);
				layWeather.setVisibility(View.VISIBLE);

				LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent(NVApplication.SHOW_AD));
			}
		});

		// Saves the temperature flag, which the weather listener reads on each render, then calls
		// the weather helper with null in place of a location.
		btnCelsius.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				btnCelsius.setSelected(true);
				btnFaren.setSelected(false);
				AppManager.getInstance().isCelsius = true;
				AppManager.getInstance().save();
				YahooWeatherHelper.getInstance().updateWeather(null);

				LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent(NVApplication.SHOW_AD));
			}
		});

		btnFaren.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				btnCelsius.setSelected(false);
				btnFaren.setSelected(true);
				AppManager.getInstance().isCelsius = false;
				AppManager.getInstance().save();
				YahooWeatherHelper.getInstance().updateWeather(null);

				LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent(NVApplication.SHOW_AD));
			}
		});

		// Saves the north reference flag in AppManager and updates the two button states; the
		// compass object is not touched here.
		btnTrueNorth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppManager.getInstance().isTrueNorth = true;
				AppManager.getInstance().save();

				btnTrueNorth.setSelected(true);
				btnMagneticNorth.setSelected(false);

				LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent(NVApplication.SHOW_AD));
			}
		});

		btnMagneticNorth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppManager.getInstance().isTrueNorth = false;
				AppManager.getInstance().save();
				btnTrueNorth.setSelected(false);
				btnMagneticNorth.setSelected(true);

				LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent(NVApplication.SHOW_AD));
			}
		});

		// A vehicle change swaps the dial face and its top speed, then redraws the needle and
		// speed texts at the new scale.
		btnBike.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				btnBike.setSelected(true);
				btnCar.setSelected(false);
				AppManager.getInstance().isBike = true;
				AppManager.getInstance().save();
				changeSpeedometerType();
				updateSpeed();

				LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent(NVApplication.SHOW_AD));
			}
		});

		btnCar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				btnBike.setSelected(false);
				btnCar.setSelected(true);
				AppManager.getInstance().isBike = false;
				AppManager.getInstance().save();
				changeSpeedometerType();
				updateSpeed();

				LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent(NVApplication.SHOW_AD));
			}
		});

		// A unit change touches every displayed figure: dial face and limit, speed, labels, and
		// the start time format (24-hour for metric, AM/PM for imperial).
		btnMetric.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				btnMetric.setSelected(true);
				btnImperial.setSelected(false);
				AppManager.getInstance().isMetric = true;
				AppManager.getInstance().save();
				YahooWeatherHelper.getInstance().updateWeather(null);
				changeSpeedometerType();
				updateSpeed();
				updateLabels();
				setStartTime();

				LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent(NVApplication.SHOW_AD));
			}
		});

		btnImperial.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				btnMetric.setSelected(false);
				btnImperial.setSelected(true);
				AppManager.getInstance().isMetric = false;
				AppManager.getInstance().save();
				YahooWeatherHelper.getInstance().updateWeather(null);
				changeSpeedometerType();
				updateSpeed();
				updateLabels();
				setStartTime();

				LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent(NVApplication.SHOW_AD));
			}
		});

		// Shows or hides the speed-limit panel; onBackPressed also hides it when it is visible.
		btnSpeedLimit.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View view ) {
				if ( speedLimitView.getVisibility() == View.GONE ) {
					speedLimitView.setVisibility( View.VISIBLE );
				} else {
					speedLimitView.setVisibility( View.GONE );
				}

				LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent(NVApplication.SHOW_AD));
			}
		} );
	}

	/**
	 * Builds a Trip from the current counters and AppManager timing, stores it and shows a toast.
	 * The End handler calls refreshInfo right after it.
	 */
	private void saveTrip() {
		// A pause still open at End is handed to AppManager like a resume would.
		if (pausedTime > 0) {
			AppManager.getInstance().addPausedTime( System.currentTimeMillis() - pausedTime );
		}

		// A zero-speed spell still open at End is closed the same way as at pause.
		if (stopTimeStart > 0) {
			stopTimeMilliSeconds += (System.currentTimeMillis() - stopTimeStart);
			stopTimeStart = 0;
		}

		Trip trip = new Trip();

		trip.name = AppManager.getInstance().currentDate();
		// The elapsed label text is stored exactly as shown, while timeTravel and timeStop are
		// recomputed from milliseconds.
		trip.timeElapsed = txtTimeElapsed.getText().toString();

		long elapsedMilliSeconds = AppManager.getInstance().elapsedTimeInMilliSeconds();

		// Stopped time is clamped to the elapsed time, so the moving time below cannot be
		// negative.
		if ( stopTimeMilliSeconds > elapsedMilliSeconds ) {
			stopTimeMilliSeconds = elapsedMilliSeconds;
		}

		// Example: 3 600 000 ms elapsed with 600 000 ms stopped gives timeTravel 00:50:00 and
		// timeStop 00:10:00.
		trip.timeTravel = getTimeFromMilliSeconds(elapsedMilliSeconds - stopTimeMilliSeconds);
		trip.elapsedTimeInMilliSeconds = elapsedMilliSeconds;
		trip.pausedTimeInMilliSeconds = AppManager.getInstance().getPausedTime();
		trip.timeStop = getTimeFromMilliSeconds(stopTimeMilliSeconds);
		trip.distanceInMeters = distanceInMeters;
		trip.maxSpeed = maxSpeed;

		// Route points are stored as a JSON array string built by JsonUtils.
		trip.arrPoints = JsonUtils.toJsonArray(routePoints).toString();

		trip.save();

		AppManager.getInstance().showAToast("Your track has been saved successfully!");
	}

	/**
	 * Formats a duration as zero-padded HH:MM:SS. Example: 3 725 000 ms gives 3725 s, which is 1
	 * hour, 62 - 60 = 2 minutes and 3725 - (120 + 3600) = 5 seconds, so 01:02:05. Hours above 99
	 * print more digits.
	 */
	private String getTimeFromMilliSeconds(long milliSeconds) {
		long seconds = milliSeconds / 1000;
		long hours = seconds / 3600;
		long minutes = seconds / 60 - hours * 60;
		seconds = seconds - ( minutes * 60 + hours * 3600 );

		return String.format(Locale.US, "%s%d:%s%d:%s%d", hours < 10 ? "0" : "", hours, minutes < 10 ? "0" : "", minutes, seconds < 10 ? "0" : "", seconds);
	}

	/**
	 * Resets the per-trip counters, the elapsed labels, the route, and AppManager's start date and
	 * paused time. prevLatLng is cleared separately by the End handler.
	 */
	private void refreshInfo() {
		distanceInMeters = 0;
		maxSpeed = 0;
		pausedTime = 0;
		stopTimeStart = 0;
		stopTimeMilliSeconds = 0;
		txtTimeElapsed.setText("00:00:00");
		txtTimeElapsed1.setText("00:00:00");
		mapFragment.setTimeElapsed( "00:00:00" );
		routePoints.clear();
		AppManager.getInstance().releaseDate();
		AppManager.getInstance().resetPausedTime();
	}

	/**
	 * Shows the trip start time in both orientations. Nothing is shown before a trip starts.
	 */
	private void setStartTime() {
		if (trackStatus == TrackStatus.TrackStop) {
			return;
		}

		// Metric uses the 24-hour string with an empty unit, so the size span covers nothing and
		// the text is the time plus a trailing space.
		if ( AppManager.getInstance().isMetric ) {//24 hour
			String str = AppManager.getInstance().time24();
			String unit = "";

			SpannableString str_time = new SpannableString(String.format(Locale.US, "%s %s", str, unit));
			str_time.setSpan(new RelativeSizeSpan(0.74f), str_time.length() - unit.length(), str_time.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			txtStartTime.setText(str_time);
			txtStartTime1.setText(str_time);
		} else {//am/pm
			String str = AppManager.getInstance().timeAMP();
			String digit = "";
			String unit = "";

			// The AM/PM string is split at spaces into digits and unit, for example "9:41 PM" into
			// "9:41" and "PM", and the unit is drawn at 74% size. Without a space both parts stay
			// empty.
			String[] parts = str.split(" ");

			if ( parts.length > 1 ) {
				digit = parts[0];
				unit = parts[1];
			}

			SpannableString str_time = new SpannableString(String.format(Locale.US, "%s %s", digit, unit));
			str_time.setSpan(new RelativeSizeSpan(0.74f), str_time.length() - unit.length(), str_time.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			txtStartTime.setText(str_time);
			txtStartTime1.setText(str_time);
		}
	}

	/**
	 * Exposes the current dial's top speed in its display unit.
	 */
	public int getCurrentMaxLimitedSpeed() {
		return currentMaxLimitedSpeed;
	}

	/**
	 * Only reflects the on/off state on the limit button; marker visibility is set in
	 * updateSpeedLimitInfo.
	 */
	public void setEnableSpeedLimit( boolean isOn ) {
		btnSpeedLimit.setSelected( isOn );
	}

	/**
	 * Stores the low/high alert settings that updateSpeed checks, shows or hides the two marker
	 * needles, and repositions them on the current dial.
	 */
	public void updateSpeedLimitInfo( boolean lowSpeedEnabled, boolean highSpeedEnabled,
									  int lowSpeed, int highSpeed ) {
		this.isLowSpeedEnabled = lowSpeedEnabled;
		this.isHighSpeedEnabled = highSpeedEnabled;
		this.lowSpeed = lowSpeed;
		this.highSpeed = highSpeed;

		gaugeView.setLowNeedleVisibility( lowSpeedEnabled );
		gaugeView.setHighNeedleVisibility( highSpeedEnabled );

		setLowSpeed();
		setHighSpeed();
	}

	/**
	 * Places the low-limit marker using the speed needle's per-unit factors plus an offset of 50,
	 * after clamping the value to the dial top. Example: an imperial car with low speed 30 gives
	 * 30 × 2 + 50 = 110 degrees, and 200 would clamp to 130 and give 310.
	 */
	private void setLowSpeed() {
		int newLowSpeed = lowSpeed > currentMaxLimitedSpeed ? currentMaxLimitedSpeed : lowSpeed;

		float tempLowSpeed;

		if ( AppManager.getInstance().isMetric ) {
			if ( AppManager.getInstance().isBike ) {
				tempLowSpeed = newLowSpeed * 2.5f;
			} else {
				tempLowSpeed = newLowSpeed;
			}
		} else {
			if ( AppManager.getInstance().isBike ) {
				tempLowSpeed = newLowSpeed * 5;
			} else {
				tempLowSpeed = newLowSpeed * 2;
			}
		}

		gaugeView.setLowCurrentAngle( tempLowSpeed + 50f );
	}

	/**
	 * Same mapping as setLowSpeed for the high-limit marker. Example: a metric bike with high
	 * speed 40 gives 40 × 2.5 + 50 = 150 degrees.
	 */
	private void setHighSpeed() {
		int newHighSpeed = highSpeed > currentMaxLimitedSpeed ? currentMaxLimitedSpeed : highSpeed;

		float tempHighSpeed;

		if ( AppManager.getInstance().isMetric ) {
			if ( AppManager.getInstance().isBike ) {
				tempHighSpeed = newHighSpeed * 2.5f;
			} else {
				tempHighSpeed = newHighSpeed;
			}
		} else {
			if ( AppManager.getInstance().isBike ) {
				tempHighSpeed = newHighSpeed * 5;
			} else {
				tempHighSpeed = newHighSpeed * 2;
			}
		}

		gaugeView.setHighCurrentAngle( tempHighSpeed + 50f );
	}

	/**
	 * Views are bound before the listeners and the dial setup. mapFragment is assigned before any
	 * location fix can reach onLocationChanged, and the location request is built before the
	 * settings check uses it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

        // Starting the ad clock here delays the first possible interstitial by AdInterval.
        lastAdShown = System.currentTimeMillis();

		AppManager.getInstance().initScreenWidthAndHeight(this);

		connectViews();
		initListeners();
		changeSpeedometerType();

		speedLimitView.setMainActivity( this );

		btnTabTrack.setSelected(true);
		btnTrueNorth.setSelected(AppManager.getInstance().isTrueNorth);
		btnMagneticNorth.setSelected(!AppManager.getInstance().isTrueNorth);
		btnCelsius.setSelected(AppManager.getInstance().isCelsius);
		btnFaren.setSelected(!AppManager.getInstance().isCelsius);
		btnBike.setSelected(AppManager.getInstance().isBike);
		btnCar.setSelected(!AppManager.getInstance().isBike);
		btnMetric.setSelected(AppManager.getInstance().isMetric);
		btnImperial.setSelected(!AppManager.getInstance().isMetric);

		txtHudSpeed.setScaleY( -1f );

		compass = new CompassMagnetic(this);
		compass.setArrowImageView(findViewById(R.id.compass));
		compass.setAzimuthTextView(findViewById(R.id.txtHeading));

		// The map panel fragment. mapFragment is assigned here and used by the timer, the trip
		// buttons and the location handler.
		getSupportFragmentManager().beginTransaction().replace(R.id.fragContainer, mapFragment = new MapFragment()).commit();

		// One-shot layout pass that parks the map panel off-screen to the right and fits the dial
		// between its own top and the tab bar.
		fragContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					fragContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {
					fragContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}

				fragContainer.setX(fragContainer.getWidth());

				int newRightMargin = 0;

				// If the dial overlaps the tab bar, it is shrunk by the overlap, keeping its
				// aspect ratio, and the buttons on it are scaled to match. Example: height 1000
				// and overlap 100 give height 900 and ratio 0.9; width 800 becomes 720, and
				// newRightMargin is (800 - 720) / 2 = 40.
				if ( laySpeedometer.getTop() + laySpeedometer.getHeight() > findViewById( R.id.layTab ).getTop() ) {
					int distance = laySpeedometer.getTop() + laySpeedometer.getHeight() - findViewById( R.id.layTab ).getTop();

					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imgSpeedometer.getLayoutParams();

					int oldHeight = imgSpeedometer.getHeight();
					int oldWidth = imgSpeedometer.getWidth();

					int newHeight = oldHeight - distance;
					float ratio = (float) newHeight / oldHeight;

					int newWidth = (int) ( oldWidth * ratio );

					layoutParams.height = newHeight;
					layoutParams.width = newWidth;

					imgSpeedometer.setLayoutParams( layoutParams );

					newRightMargin = Math.abs(oldWidth - newWidth) / 2;

					btnBike.setScaleX( ratio );
					btnBike.setScaleY( ratio );

					btnCar.setScaleX( ratio );
					btnCar.setScaleY( ratio );

					btnSpeedLimit.setScaleX( ratio );
					btnSpeedLimit.setScaleY( ratio );

					findViewById( R.id.btnMap ).setScaleX( ratio );
					findViewById( R.id.btnMap ).setScaleY( ratio );

					gaugeView.setDiameter( newWidth );
					gaugeView.resizeNeedleWithScale( ratio );
				} else {
					// Here distance is zero or negative, a gap, and the dial moves down by half of
					// it to sit centred in that gap.
					int distance = laySpeedometer.getTop() + laySpeedometer.getHeight() - findViewById( R.id.layTab ).getTop();
					laySpeedometer.setY( laySpeedometer.getY() + Math.abs( distance ) / 2 );

					gaugeView.setDiameter( imgSpeedometer.getWidth() );
					gaugeView.setPivotsToCenter();
				}

				// The gauge is initialised only now, once its diameter is known, and all three
				// needles start at the zero position.
				gaugeView.setAngleRange( MIN_ANGLE, MAX_ANGLE );
				gaugeView.setCurrentAngle( MIN_ANGLE );
				gaugeView.setLowCurrentAngle( MIN_ANGLE );
				gaugeView.setHighCurrentAngle( MIN_ANGLE );
				gaugeView.setAnimationTime(500, 500);

				updateSpeed();

				// The speed-limit panel is placed 2 dp below the limit button and stretched to the
				// bottom of the root layout. Its top line is aligned with the button, shifted by
				// the shrink margin.
				speedLimitView.setY( btnSpeedLimit.getY() + btnSpeedLimit.getHeight() + laySpeedometer.getY() + AppManager.getInstance().pxFromDp( 2f ) );

				speedLimitView.getLayoutParams().height = (int) ( findViewById( R.id.rootLayout ).getHeight() - speedLimitView.getY() );

				speedLimitView.topLine.setXAndWidth( btnSpeedLimit.getX() + newRightMargin, btnSpeedLimit.getWidth() );
			}
		});

		// initialize location callbacks Options
		createLocationRequest();

		// If settings are unsatisfied, the system dialog's answer returns to onActivityResult.
		checkSettingsForLocationServices();

		// Seeds the display with the cached last fix, if one exists, before live updates start in
		// onResume.
		getLastLocation();

		// The listener is removed again in onDestroy.
		YahooWeatherHelper.getInstance().addWeatherListener( listener );

		loadAds();

		// Registered for the activity's lifetime and unregistered in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(showAdReceiver, new IntentFilter(NVApplication.SHOW_AD));
	}

	private InterstitialAd mInterstitialAd;

	/**
	 * Every SHOW_AD broadcast, sent by most taps on this screen, asks for an interstitial;
	 * showInterstitial decides whether one actually appears.
	 */
	BroadcastReceiver showAdReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showInterstitial();
		}
	};

	/**
	 * Returns without showing anything when ads were removed by either route.
	 */
	private void showInterstitial() {
	    if ( AppManager.getInstance().isAdsRemovedWithRewardedVideo() || AppManager.getInstance().isAdsRemoved ) {
	        return;
        }

		// Three conditions must hold: some activity is visible, an ad is loaded, and more than 60
		// s have passed since the last shown ad. Otherwise the request is dropped without retry.
		if ( NVApplication.isAnyActivityVisible() && mInterstitialAd != null && System.currentTimeMillis() - lastAdShown > AdInterval ) {
			mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
				@Override
				public void onAdDismissedFullScreenContent() {
					// A loaded ad is dropped once shown or failed, so it is never shown twice. A
					// new one is requested after a dismissal or a failure to show.
					mInterstitialAd = null;
					loadAds();
				}

				@Override
				public void onAdFailedToShowFullScreenContent(AdError adError) {
					mInterstitialAd = null;
					loadAds();
				}

				@Override
				public void onAdShowedFullScreenContent() {
					// lastAdShown is set when the ad actually appears, which starts the next 60 s
					// gap.
					mInterstitialAd = null;
                    lastAdShown = System.currentTimeMillis();
				}
			});

			mInterstitialAd.show(MainActivity.this);
		}
	}

	/**
	 * Requests one interstitial into mInterstitialAd. A failed load clears it and retries after 5
	 * s, repeating until a load succeeds.
	 */
	private void loadAds() {
		AdRequest adRequest = new AdRequest.Builder().build();

		InterstitialAd.load(this, getString(R.string.ad_unit_id), adRequest, new InterstitialAdLoadCallback() {
					@Override
					public void onAdLoaded(InterstitialAd interstitialAd) {
						mInterstitialAd = interstitialAd;
					}

					@Override
					public void onAdFailedToLoad(LoadAdError loadAdError) {
						mInterstitialAd = null;

						new Handler().postDelayed(() -> loadAds(), 5000);
					}
				});
	}

	/**
	 * Renders a WeatherInfo whose temperatures, wind speed and visibility are parsed as
	 * Fahrenheit, mph and miles, and converted when Celsius or metric is chosen. A value that
	 * fails to parse leaves the remaining labels of its block as they were.
	 */
	WeatherCallBack listener = new WeatherCallBack() {
		@Override
		public void weatherUpdated(WeatherInfo info) {
			txtCity.setText(info.locationCity);
			SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM", Locale.US);
			txtDate.setText(sdf.format(info.updatedDate));
			txtCondition.setText(info.conditionText);
			String dir = "";

			// If the wind direction is not an integer, dir stays empty and the wind line shows no
			// direction.
			try {
				dir = String.format(Locale.US, "DIR.: %s %s°", UnitConverter.headingSymbol(Integer.parseInt(info.windDirection)), info.windDirection);
			} catch (Exception exc) {
				exc.printStackTrace();
			}

			txtSunriseSunset.setText(String.format(Locale.US, "SUNRISE: %s   SUNSET: %s", info.astronomySunrise, info.astronomySunset));

			if (AppManager.getInstance().isCelsius) {
				txtTempType.setText("C");

				try {
					// Each temperature is parsed as an integer Fahrenheit value before conversion,
					// so a non-integer string stops the block at that label.
					txtTemp.setText(String.format(Locale.US, "%d°", UnitConverter.fahrenheitToCelcius(Integer.parseInt(info.conditionTemp))));
					txtLow.setText(String.format(Locale.US, "L %d°", UnitConverter.fahrenheitToCelcius(Integer.parseInt(info.forecastLow))));
					txtHigh.setText(String.format(Locale.US, "H %d°", UnitConverter.fahrenheitToCelcius(Integer.parseInt(info.forecastHigh))));
				} catch (Exception exc) {
					exc.printStackTrace();
				}
			} else {
				txtTempType.setText("F");
				txtTemp.setText(String.format(Locale.US, "%s°", info.conditionTemp));
				txtLow.setText(String.format(Locale.US, "L %s°", info.forecastLow));
				txtHigh.setText(String.format(Locale.US, "H %s°", info.forecastHigh));
			}

			try {
				if (AppManager.getInstance().isMetric) {
					txtSpeedDir.setText(String.format(Locale.US, "WIND: %.1f km/h    %s", UnitConverter.mphToKmh(Double.parseDouble(info.windSpeed)), dir));
					// The first visibility figure is the parsed value times 100 and the bracketed
					// one the value itself; the metric branch converts both with milTokm.
					txtVisibility.setText(String.format(Locale.US, "VISIBILITY: %.0f  (%.2f km)", UnitConverter.milTokm(Float.parseFloat(info.atmosphereVisibility) * 100), UnitConverter.milTokm(Float.parseFloat(info.atmosphereVisibility))));
				} else {
					txtSpeedDir.setText(String.format(Locale.US, "WIND: %s mph    %s", info.windSpeed, dir));
					txtVisibility.setText(String.format(Locale.US, "VISIBILITY: %.0f  (%s mil)", Float.parseFloat(info.atmosphereVisibility) * 100, info.atmosphereVisibility));
				}
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}

		@Override
		public void updateFailed(WeatherInfo info, boolean first) {
		}
	};

	/**
	 * Stops the timer, location updates, weather listener and ad receiver set up in onCreate.
	 * Receiver removal is wrapped so an exception from it does not escape destruction.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(dotRunnable);
		stopLocationUpdates();
		YahooWeatherHelper.getInstance().removeWeatherListener( listener );

		try {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(showAdReceiver);
		} catch ( Exception exc ) {
			exc.printStackTrace();
		}
	}

	/**
	 * Back closes layers in order: the map panel, then the speed-limit panel, then the remove-ads
	 * fragment.
	 */
	@Override
	public void onBackPressed() {
		if ( fragContainer.getX() == 0 ) {
			fragContainer.animate().x( fragContainer.getWidth() ).setDuration( 300 );
		} else if ( speedLimitView.getVisibility() == View.VISIBLE ) {
			speedLimitView.setVisibility( View.GONE );
		} else if ( isRemoveAdsShowing ) {
		    isRemoveAdsShowing = false;
            super.onBackPressed();
		} else {
			// Instead of finishing, the task goes to the background, so this instance and its trip
			// state are kept.
			moveTaskToBack(true);
		}
	}

	/**
	 * Compass, orientation sensing and location updates stop while the screen is not in front; the
	 * trip timer runnable is not removed here.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		compass.stop();
		myOrientationEventListener.disable();
		stopLocationUpdates();
	}

	/**
	 * Location permission is checked on every resume. If either coarse or fine is denied, the
	 * permission screen replaces this activity.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		compass.start();

		if (myOrientationEventListener.canDetectOrientation()) {
			myOrientationEventListener.enable();
		}

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED ||
		    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
			startActivity(new Intent(this, PermissionsActivity.class));
			finish();
		} else {
			startLocationUpdates();
			// Live updates and gauge animation start only when both permissions are granted.
			gaugeView.enableAnimation();
		}
	}

	/**
	 * Picks the dial image and its top speed from the vehicle and unit flags, then repositions the
	 * limit markers because their clamp depends on that top.
	 */
	private void changeSpeedometerType() {
		if (AppManager.getInstance().isBike) {
			currentMaxLimitedSpeed = AppManager.getInstance().isMetric ? kBikeMaxKM : kBikeMaxMPH;
			imgSpeedometer.setImageResource(AppManager.getInstance().isMetric ? R.drawable.bike_kmh : R.drawable.bike_mph);
		} else {
			currentMaxLimitedSpeed = AppManager.getInstance().isMetric ? kCarMaxKM : kCarMaxMPH;
			imgSpeedometer.setImageResource(AppManager.getInstance().isMetric ? R.drawable.car_kmh : R.drawable.car_mph);
		}

		setLowSpeed();
		setHighSpeed();
	}

	/**
	 * Must run before checkSettingsForLocationServices and startLocationUpdates, which both use
	 * mLocationRequest and mFusedLocationClient.
	 */
	protected void createLocationRequest() {
		mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

		mLocationRequest = LocationRequest.create();
		mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
		mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	}

	/**
	 * Asks Play services whether device settings satisfy the high-accuracy request. If they don't
	 * and the problem is resolvable, it shows the system dialog, whose answer comes back in
	 * onActivityResult.
	 */
	public void checkSettingsForLocationServices() {
		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);

		SettingsClient client = LocationServices.getSettingsClient(this);
		Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

		task.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
			@Override
			public void onSuccess(LocationSettingsResponse locationSettingsResponse) {

			}
		});

		task.addOnFailureListener(this, new OnFailureListener() {
			@Override
			public void onFailure(@NonNull Exception e) {
				if (e instanceof ResolvableApiException) {
					try {
						ResolvableApiException resolvable = (ResolvableApiException) e;
						resolvable.startResolutionForResult(MainActivity.this, REQUEST_CHECK_SETTINGS);
					} catch (IntentSender.SendIntentException sendEx) {
						// Ignore the error.
					}
				}
			}
		});
	}

	@SuppressLint("MissingPermission")
	private void getLastLocation() {
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}

		try {
			mFusedLocationClient.getLastLocation().addOnCompleteListener(task -> {
				// A successful task can still carry a null location when no fix is cached, so both
				// are checked.
				if (task.isSuccessful() && task.getResult() != null) {
					onLocationChanged(task.getResult());
				} else {
					Log.w(TAG, "Failed to get location.");
				}
			});
		} catch (SecurityException unlikely) {
			Log.e(TAG, "Lost location permission." + unlikely);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if ( requestCode == REQUEST_CHECK_SETTINGS ) {
			switch (resultCode) {
				case Activity.RESULT_OK:
					Log.i(TAG, "User agreed to make required location settings changes.");
					startLocationUpdates();
					break;
				case Activity.RESULT_CANCELED:
					Log.i(TAG, "User chose not to make required location settings changes.");
					break;
			}
		}
	}

	/**
	 * Needs fine or coarse permission. Fixes are delivered on the calling thread's looper, the
	 * main looper when called from lifecycle methods.
	 */
	protected void startLocationUpdates() {
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}

		if (mRequestingLocationUpdates) {
			return;
		}

		try {
			mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback,
					Looper.myLooper()).addOnSuccessListener(unused -> mRequestingLocationUpdates = true);
		} catch (SecurityException unlikely) {
			Log.e(TAG, "Lost location permission. Could not request updates. " + unlikely);
		}
	}

	protected void stopLocationUpdates() {
		// Called from onPause and onDestroy; the guard flag is reset only after removal succeeds.
		mFusedLocationClient.removeLocationUpdates(mLocationCallback).addOnSuccessListener(unused -> mRequestingLocationUpdates = false);
	}

	/**
	 * Handles each fix: stores it, refreshes the geomagnetic field in AppManager, updates trip
	 * counters when tracking, then redraws speed, labels, map, weather and coordinate texts. Null
	 * fixes are ignored.
	 */
	public void onLocationChanged(Location location) {
		if (location == null) {
			return;
		}

		currentLocation = location;

		AppManager.getInstance().geomagneticField = new GeomagneticField((float) currentLocation.getLatitude(), (float) currentLocation.getLongitude(), (float) currentLocation.getAltitude(), System.currentTimeMillis());

		// Route and distance grow only in TrackPlay; fixes while paused or stopped still update
		// the display.
		if ( trackStatus == TrackStatus.TrackPlay ) {
			LatLng curLatLng = new LatLng( currentLocation.getLatitude(), currentLocation.getLongitude() );
			if ( prevLatLng != null ) {
				// A fix at exactly the previous position adds neither distance nor a route point.
				if ( !( (prevLatLng.latitude == curLatLng.latitude) && (prevLatLng.longitude == curLatLng.longitude) ) ) {
					float[] results = new float[]{0};
					// distanceBetween writes the distance in metres into results[0].
					Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(), prevLatLng.latitude, prevLatLng.longitude, results);
					distanceInMeters += results[0];

					prevLatLng = curLatLng;
					routePoints.add(curLatLng);
				}
			} else {
				routePoints.add(curLatLng);
				prevLatLng = curLatLng;
			}

			// A zero speed opens a stop spell, and the next nonzero speed closes it into
			// stopTimeMilliSeconds. Example: zero at t = 100 000 and moving at t = 130 000 adds 30
			// 000 ms.
			if (currentLocation.getSpeed() == 0) {
				if (stopTimeStart == 0) {
					stopTimeStart = System.currentTimeMillis();
				}
			} else {
				if (stopTimeStart > 0) {
					stopTimeMilliSeconds += (System.currentTimeMillis() - stopTimeStart);
					stopTimeStart = 0;
				}
			}
		}

		// maxSpeed stays in metres per second; updateLabels converts it for display.
		if ( trackStatus == TrackStatus.TrackPlay && maxSpeed < location.getSpeed() ) {
			maxSpeed = currentLocation.getSpeed();
		}

		YahooWeatherHelper.getInstance().updateWeather(currentLocation);
		updateSpeed();
		updateLabels();

		mapFragment.updateLocation(currentLocation);

		// The 4-character prefixes LAT: and LON: are drawn at 76% size.
		SpannableString sb_txtLat = new SpannableString("LAT:" + UnitConverter.convertLatitudeToDMS(currentLocation.getLatitude()));
		sb_txtLat.setSpan(new RelativeSizeSpan(0.76f), 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		txtLat.setText(sb_txtLat);

		SpannableString sb_txtLng = new SpannableString("LON:" + UnitConverter.convertLongitudeToDMS(currentLocation.getLongitude()));
		sb_txtLng.setSpan(new RelativeSizeSpan(0.76f), 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		txtLng.setText(sb_txtLng);

		// COURSE and the trailing GPS, the first 6 and last 3 characters, are shrunk to 65%,
		// leaving the bearing at full size.
		SpannableString sb_txtCourse = new SpannableString("COURSE" + String.format(Locale.US, " %.1f°", currentLocation.getBearing()) + "GPS");
		sb_txtCourse.setSpan(new RelativeSizeSpan(0.65f), 0, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		sb_txtCourse.setSpan(new RelativeSizeSpan(0.65f), sb_txtCourse.length() - 3, sb_txtCourse.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		txtGPSCourse.setText(sb_txtCourse);
	}

	public double getDistanceInMeters() {
		return distanceInMeters;
	}

	/**
	 * Returns without a fix, so the labels keep their layout values until the first location
	 * arrives.
	 */
	private void updateLabels() {
		if ( currentLocation == null ) {
			return;
		}

		if (trackStatus != TrackStatus.TrackStop) {
			// Average speed is distance over AppManager's elapsed hours. Example: 12 km in 0.5 h
			// shows 24.0 KM/H; a zero duration shows 0 instead of dividing.
			float duration = AppManager.getInstance().elapsedTimeHours();

			if ( AppManager.getInstance().isMetric ) {
				double distance = UnitConverter.meterToKm(distanceInMeters);

				double avgSpeed = duration == 0 ? 0 : distance / duration;

				txtAvgSpeed.setText( String.format( Locale.US, "%.1f KM/H", avgSpeed ) );
				txtAvgSpeed1.setText( String.format( Locale.US, "%.1f KM/H", avgSpeed ) );
			} else {
				double distance = UnitConverter.meterToMiles(distanceInMeters);

				double avgSpeed = duration == 0 ? 0 : distance / duration;

				txtAvgSpeed.setText( String.format( Locale.US, "%.1f MPH", avgSpeed ) );
				txtAvgSpeed1.setText( String.format( Locale.US, "%.1f MPH", avgSpeed ) );
			}

		} else {
			if ( AppManager.getInstance().isMetric ) {
				txtAvgSpeed.setText( "0.0 KM/H" );
				txtAvgSpeed1.setText( "0.0 KM/H" );
			} else {
				txtAvgSpeed.setText( "0.0 MPH" );
				txtAvgSpeed1.setText( "0.0 MPH" );
			}
		}

		// Accuracy from the fix, in metres, is mapped to a gauge level and also printed, converted
		// to feet for imperial.
		double accuracyLevel = currentLocation.getAccuracy();

		gaugeView.setAccuracyLevel(UnitConverter.accuracyLevel(accuracyLevel));

		double alt = currentLocation.getAltitude();

		if (AppManager.getInstance().isMetric) {
			double distance = UnitConverter.meterToKm(distanceInMeters);

			txtDistance.setText(String.format(Locale.US, "%.2f KM", distance));
			txtDistance1.setText(String.format(Locale.US, "%.2f KM", distance));
			double kmh = UnitConverter.mpsToKmh(maxSpeed);
			txtMaxSpeed.setText(String.format(Locale.US, "%.1f KM/H", kmh));
			txtMaxSpeed1.setText(String.format(Locale.US, "%.1f KM/H", kmh));

			txtAltitude.setText(String.format(Locale.US, "%d METER", (int) alt));
			txtAltitude1.setText(String.format(Locale.US, "%d METER", (int) alt));

			// Exactly 1 prints the singular unit; any other value prints the plural.
			if (accuracyLevel == 1) {
				gaugeView.setAccuracy(String.format(Locale.US, "ACCUR. +/-%.2f METER", accuracyLevel));
			} else {
				gaugeView.setAccuracy(String.format(Locale.US, "ACCUR. +/-%.2f METERS", accuracyLevel));
			}
		} else {
			double distance = UnitConverter.meterToMiles(distanceInMeters);

			txtDistance.setText(String.format(Locale.US, "%.2f MIL", distance));
			txtDistance1.setText(String.format(Locale.US, "%.2f MIL", distance));
			double mph = UnitConverter.mpsToMph(maxSpeed);
			txtMaxSpeed.setText(String.format(Locale.US, "%.1f MPH", mph));
			txtMaxSpeed1.setText(String.format(Locale.US, "%.1f MPH", mph));

			txtAltitude.setText(String.format(Locale.US, "%d FEET", (int) UnitConverter.meterToFeet(alt)));
			txtAltitude1.setText(String.format(Locale.US, "%d FEET", (int) UnitConverter.meterToFeet(alt)));

			double acc = UnitConverter.meterToFeet(accuracyLevel);

			if (acc == 1) {
				gaugeView.setAccuracy(String.format(Locale.US, "ACCUR. +/-%.2f FOOT", acc));
			} else {
				gaugeView.setAccuracy(String.format(Locale.US, "ACCUR. +/-%.2f FEET", acc));
			}
		}
	}

	/**
	 * Shows the current fix speed (0 without a fix) in three texts with differently shrunk unit
	 * suffixes, moves the needle, and drives the limit alert.
	 */
	private void updateSpeed() {
		double speed = currentLocation != null ? currentLocation.getSpeed() : 0;

		double showSpeed;
		if ( AppManager.getInstance().isMetric ) {
			showSpeed = UnitConverter.mpsToKmh(speed);
		} else {
			showSpeed = UnitConverter.mpsToMph(speed);
		}

		String unit = AppManager.getInstance().isMetric ? "KM/H" : "MPH";

		// Example: 3.42 m/s in metric is about 12.3 km/h and prints "12.3KM/H", with the last four
		// characters drawn at 62.5% size.
		SpannableString gaugeText = new SpannableString(String.format(Locale.US, "%.1f%s", showSpeed, unit));
		gaugeText.setSpan(new RelativeSizeSpan(0.625f), gaugeText.length() - unit.length(), gaugeText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		gaugeView.setSpeed(gaugeText);

		SpannableString speedText = new SpannableString(String.format(Locale.US, "%.1f%s", showSpeed, unit));
		speedText.setSpan(new RelativeSizeSpan(0.5f), speedText.length() - unit.length(), speedText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		txtSpeed.setText(speedText);

		SpannableString hudText = new SpannableString(String.format(Locale.US, "%.1f%s", showSpeed, unit));
		hudText.setSpan(new RelativeSizeSpan(0.5157f), hudText.length() - unit.length(), hudText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		txtHudSpeed.setText( hudText );

		// The texts show the true speed, but the needle and the alert checks use the value clamped
		// to the dial top.
		showSpeed = showSpeed > currentMaxLimitedSpeed ? currentMaxLimitedSpeed : showSpeed;

		float currentAngle;

		// Example: an imperial car at 60 mph gives 49 + 2 × 60 = 169 degrees; a metric bike at 104
		// km/h or more gives 49 + 260 = 309.
		if ( AppManager.getInstance().isMetric ) {
			currentAngle = (float) ( MIN_ANGLE + ( AppManager.getInstance().isBike ? 2.5 * showSpeed : showSpeed ) );
		} else {
			currentAngle = (float) ( MIN_ANGLE + ( AppManager.getInstance().isBike ? 5.0 : 2.0 ) * showSpeed );
		}

		gaugeView.setCurrentAngle( currentAngle );

		// The low alert plays only while moving below the low limit, since zero speed is excluded.
		// Otherwise the high alert plays above the high limit and stops at or below it.
		if ( isLowSpeedEnabled && showSpeed < lowSpeed && showSpeed != 0.0 ) {
		    AudioManager.getInstance().playAlert();
        } else {
            AudioManager.getInstance().stopAlert();

            if ( !isHighSpeedEnabled || showSpeed <= highSpeed ) {
                AudioManager.getInstance().stopAlert();
            } else {
                AudioManager.getInstance().playAlert();
            }
        }
	}

	/**
	 * Stop is both the initial state and the state after End; Pause is reachable only from Play.
	 */
	public enum TrackStatus {
		TrackPlay,
        TrackPause,
		TrackStop
	}
}
