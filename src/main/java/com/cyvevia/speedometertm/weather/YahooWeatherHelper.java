/*
 * A singleton keeps the last result with the position it was fetched for and a loading flag, all
 * guarded by the instance lock. updateWeather either replays the cache, returns early, or starts a
 * background thread that calls fetch. The thread stores any success, clears the loading flag, and
 * posts the outcome to every registered listener on the main thread. Listeners are held until
 * removed explicitly.
 */
package com.cyvevia.speedometertm.weather;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.cyvevia.speedometertm.R;
import com.cyvevia.speedometertm.utils.AppManager;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Fetches the weather for the current position from the weather_url server, at most one request
 * at a time, and again only when the last is older than 30 minutes or the position moved over 5 km.
 */
public class YahooWeatherHelper {
    private static final long MAX_AGE_MS = 30 * 60 * 1000L;
    private static final float MAX_DISTANCE_M = 5000f;

    private static YahooWeatherHelper instance;

    /**
     * Not synchronized itself; it is only iterated through copies, so a listener may add or remove
     * listeners while being notified.
     */
    private final List<WeatherCallBack> listeners = new ArrayList<>();
    private WeatherInfo lastInfo;
    /**
     * Set together with lastInfo, so it is non-null whenever lastInfo is.
     */
    private Location lastLocation;
    private boolean loading;

    public static synchronized YahooWeatherHelper getInstance() {
        if (instance == null) {
            instance = new YahooWeatherHelper();
        }
        return instance;
    }

    public void addWeatherListener(WeatherCallBack listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeWeatherListener(WeatherCallBack listener) {
        listeners.remove(listener);
    }

    public void updateWeather(Location location) {
        // A null location replays the cached result synchronously on the caller's thread, and does
        // nothing if there is none.
        if (location == null) {
            WeatherInfo info = lastInfo;
            if (info != null) {
                for (WeatherCallBack l : new ArrayList<>(listeners)) {
                    l.weatherUpdated(info);
                }
            }
            return;
        }
        synchronized (this) {
            // Skips while a request is running, or while the cache is both near and fresh; for
            // example, data fetched 10 minutes ago 3 km away is reused, but 6 km away is
            // refetched.
            if (loading || (lastInfo != null && lastLocation.distanceTo(location) <= MAX_DISTANCE_M
                    && System.currentTimeMillis() - lastInfo.updatedDate.getTime() < MAX_AGE_MS)) {
                return;
            }
            // Claimed under the lock so only one thread can start a request.
            loading = true;
        }
        String url = String.format(Locale.US, "%s?lat=%f&lon=%f",
                AppManager.getInstance().getContext().getString(R.string.weather_url),
                location.getLatitude(), location.getLongitude());
        // A copy of the position, so later changes by the caller do not alter the stored cache
        // position.
        Location at = new Location(location);
        new Thread(() -> {
            WeatherInfo info = null;
            try {
                info = fetch(url);
            } catch (Exception e) {
                e.printStackTrace();
            }
            WeatherInfo result = info;
            WeatherInfo last;
            synchronized (this) {
                // A failure keeps the previous cache, which is passed to updateFailed below.
                if (result != null) {
                    lastInfo = result;
                    lastLocation = at;
                }
                last = lastInfo;
                // Cleared even on failure, so the next call can retry.
                loading = false;
            }
            // Listeners are always called on the main thread, whichever thread made the request.
            new Handler(Looper.getMainLooper()).post(() -> {
                for (WeatherCallBack l : new ArrayList<>(listeners)) {
                    if (result != null) {
                        l.weatherUpdated(result);
                    } else {
                        l.updateFailed(last, last == null);
                    }
                }
            });
        }).start();
    }

    /**
     * A missing JSON key or a non-success HTTP status throws, which the caller reports as a failed
     * update.
     */
    private static WeatherInfo fetch(String url) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = con.getInputStream()) {
            JSONObject json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            WeatherInfo info = new WeatherInfo();
            info.locationCity = json.getString("city");
            info.conditionText = json.getString("condition");
            info.conditionTemp = json.getString("temp");
            info.forecastLow = json.getString("low");
            info.forecastHigh = json.getString("high");
            info.windSpeed = json.getString("windSpeed");
            info.windDirection = json.getString("windDirection");
            info.atmosphereVisibility = json.getString("visibility");
            info.astronomySunrise = json.getString("sunrise");
            info.astronomySunset = json.getString("sunset");
            info.updatedDate = new Date();
            return info;
        } finally {
            // Runs after the stream closes, on success or error.
            con.disconnect();
        }
    }
}
