/*
 * Process-wide singleton holding user settings, screen metrics and a trip timer. init must run
 * first, as NVApplication does, because it keeps the application context and loads settings from
 * the private settings preferences; save writes the same keys back. The timer keeps a start time
 * and an accumulated pause, and the elapsed-time and date methods derive their values from these
 * two fields. A reward timestamp, also persisted, gives a 24-hour ad-free window.
 */
package com.cyvevia.speedometertm.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.GeomagneticField;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppManager {
    /**
     * One day in milliseconds, written with a long first factor so the product is computed in
     * long.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static AppManager instance;

    public boolean isMetric = true;
    public boolean isBike;
    public boolean isCelsius = true;
    /**
     * Read by CompassMagnetic to decide whether magnetic declination is added to the heading.
     */
    public boolean isTrueNorth = true;
    public boolean isAdsRemoved;
    public int cordType;
    /**
     * Not persisted; init resets it to null, and CompassMagnetic treats null as zero declination.
     */
    public GeomagneticField geomagneticField;
    public int screenWidth;
    public int screenHeight;

    private Context context;
    /**
     * Wall-clock time of the last rewarded video; 0 means none, which
     * isAdsRemovedWithRewardedVideo treats as not removed.
     */
    private long rewardedVideoTime;
    /**
     * 0 means no trip is running; the elapsed-time methods return zero values in that case.
     */
    private long startTime;
    private long pausedTime;

    /**
     * Synchronized so concurrent first calls still create a single instance.
     */
    public static synchronized AppManager getInstance() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    public void init(Context ctx) {
        // Keeps the application context, not the caller, so the singleton does not hold on to an
        // activity.
        context = ctx.getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        isMetric = prefs.getBoolean("isMetric", true);
        isBike = prefs.getBoolean("isBike", false);
        isCelsius = prefs.getBoolean("isCelsius", true);
        isTrueNorth = prefs.getBoolean("isTrueNorth", true);
        isAdsRemoved = prefs.getBoolean("isAdsRemoved", false);
        cordType = prefs.getInt("cordType", 0);
        rewardedVideoTime = prefs.getLong("rewardedVideoTime", 0);
        // Timer state is reset to empty values rather than loaded, since save never stores it.
        startTime = 0;
        pausedTime = 0;
        geomagneticField = null;
    }

    public Context getContext() {
        return context;
    }

    public void save() {
        // apply writes asynchronously; the in-memory fields are already current, so readers need
        // not wait.
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putBoolean("isMetric", isMetric)
                .putBoolean("isBike", isBike)
                .putBoolean("isCelsius", isCelsius)
                .putBoolean("isTrueNorth", isTrueNorth)
                .putBoolean("isAdsRemoved", isAdsRemoved)
                .putInt("cordType", cordType)
                .putLong("rewardedVideoTime", rewardedVideoTime)
                .apply();
    }

    public void setRewardedVideoWatched() {
        rewardedVideoTime = System.currentTimeMillis();
        save();
    }

    public boolean isAdsRemovedWithRewardedVideo() {
        // True for under 24 hours after the reward; for example, a reward 23 hours ago returns
        // true and one 25 hours ago returns false.
        return rewardedVideoTime > 0 && System.currentTimeMillis() - rewardedVideoTime < DAY_MS;
    }

    public void showAToast(String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public void initScreenWidthAndHeight(Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }

    public float pxFromDp(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public float spToPx(float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    public void startDate() {
        startTime = System.currentTimeMillis();
    }

    public void releaseDate() {
        startTime = 0;
    }

    public void addPausedTime(long ms) {
        pausedTime += ms;
    }

    public long getPausedTime() {
        return pausedTime;
    }

    public void resetPausedTime() {
        pausedTime = 0;
    }

    public long elapsedTimeInMilliSeconds() {
        // Total wall time since startDate, pauses included; callers subtract pausedTime
        // themselves.
        return startTime == 0 ? 0 : System.currentTimeMillis() - startTime;
    }

    public String elapsedTime() {
        if (startTime == 0) {
            return "00:00:00";
        }
        // Pauses are removed before formatting; for example, 3,725,000 ms elapsed with no pause
        // gives 3725 s and the text "01:02:05".
        long s = (elapsedTimeInMilliSeconds() - pausedTime) / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    public float elapsedTimeHours() {
        return startTime == 0 ? 0 : getHours(elapsedTimeInMilliSeconds(), pausedTime);
    }

    public float getHours(long elapsedMs, long pausedMs) {
        // Active hours as a float; for example, 5,400,000 ms elapsed minus 1,800,000 ms paused
        // gives 1.0.
        return (elapsedMs - pausedMs) / 3600000f;
    }

    public String currentDate() {
        return format("yyyy-MM-dd HH:mm:ss");
    }

    public String time24() {
        return format("HH:mm");
    }

    public String timeAMP() {
        return format("h:mm a");
    }

    /**
     * Formats the trip start time, not the current time, with a new formatter per call and a US
     * locale so digits and AM/PM stay fixed.
     */
    private String format(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(startTime));
    }
}
