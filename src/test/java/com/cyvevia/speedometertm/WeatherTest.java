/*
 * Exercises the weather path from a Location through YahooWeatherHelper's fetch from WeatherServer
 * to listeners and the weather tab. Each test resets singletons and makes sure the server is up,
 * then calls updateWeather. The answer comes from another thread by way of the main looper, so
 * await idles until a condition holds. A recording callback collects successes and failures, and
 * age backdates the last answer so the 30-minute rule can be tested without waiting.
 */
package com.cyvevia.speedometertm;

import android.location.Location;
import android.view.View;

import com.cyvevia.speedometertm.utils.AppManager;
import com.cyvevia.speedometertm.weather.WeatherCallBack;
import com.cyvevia.speedometertm.weather.WeatherInfo;
import com.cyvevia.speedometertm.weather.YahooWeatherHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import static com.cyvevia.speedometertm.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
    /**
     * Filled on the main looper by recorder; await polls the sizes of these lists.
     */
    private final List<WeatherInfo> updated = new ArrayList<>();
    private final List<String> failed = new ArrayList<>();
    private final WeatherCallBack recorder = new WeatherCallBack() {
        @Override
        public void weatherUpdated(WeatherInfo info) {
            updated.add(info);
        }

        @Override
        public void updateFailed(WeatherInfo info, boolean first) {
            // Joins city and first into one string. Before any answer the info is null and first
            // is true, as "null/true" below shows.
            failed.add((info == null ? null : info.locationCity) + "/" + first);
        }
    };

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        TestSupport.startWeatherServer();
    }

    /** The fetch runs on its own thread and posts to the main looper: idle it until done, at most 10 s. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // 1000 rounds of 10 ms bound the wait near 10 s. On timeout it returns quietly, and the
        // assertion that follows fails instead.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    private void fetch(double lat, double lon) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lon);
        YahooWeatherHelper.getInstance().updateWeather(location);
    }

    private List<String> cities() {
        List<String> cities = new ArrayList<>();
        for (WeatherInfo info : updated) cities.add(info.locationCity);
        return cities;
    }

    /** The helper judges age by the last answer's updatedDate (wall clock): make it older. */
    private void age(int minutes) {
        Date date = updated.get(updated.size() - 1).updatedDate;
        // The Date is changed in place, and the long multiply avoids int overflow; 29 minutes
        // moves it back 1,740,000 ms.
        date.setTime(date.getTime() - minutes * 60_000L);
    }

    @Test
    public void weatherTabShowsNearestPlaceInChosenUnits() throws Exception {
        MainActivity activity = TestSupport.launchMain();
        TestSupport.fix(40.70, -74.00, 0f);
        // The fetch answers asynchronously after the fix, so the test waits for the label.
        await(() -> text(activity, R.id.txtCity).equals("New York"));
        activity.findViewById(R.id.btnTabWeather).performClick();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.layWeather).getVisibility());
        assertEquals("New York", text(activity, R.id.txtCity));
        assertEquals("Partly Cloudy", text(activity, R.id.txtCondition));
        assertEquals("20°", text(activity, R.id.txtTemp));
        assertEquals("C", text(activity, R.id.txtTempType));
        assertEquals("L 15°", text(activity, R.id.txtLow));
        assertEquals("H 23°", text(activity, R.id.txtHigh));
        assertEquals("WIND: 14.5 km/h    DIR.: SW 230°", text(activity, R.id.txtSpeedDir));
        assertEquals("VISIBILITY: 1593  (15.93 km)", text(activity, R.id.txtVisibility));
        assertEquals("SUNRISE: 6:12 am   SUNSET: 7:58 pm", text(activity, R.id.txtSunriseSunset));

        activity.findViewById(R.id.btnFaren).performClick();
        // 20 °C × 9/5 + 32 = 68 °F, and 15 gives 59.
        assertEquals("68°", text(activity, R.id.txtTemp));
        assertEquals("F", text(activity, R.id.txtTempType));
        assertEquals("L 59°", text(activity, R.id.txtLow));
        assertEquals("H 74°", text(activity, R.id.txtHigh));
        assertFalse(AppManager.getInstance().isCelsius);
        AppManager.getInstance().init(RuntimeEnvironment.getApplication());
        // Running init again reloads the settings, so this proves the Fahrenheit choice was stored
        // and not only held in memory.
        assertFalse("saved", AppManager.getInstance().isCelsius);

        activity.findViewById(R.id.btnImperial).performClick();
        // 14.5 km/h ÷ 1.609 ≈ 9 mph, and 15.93 km ≈ 9.9 mi.
        assertEquals("WIND: 9 mph    DIR.: SW 230°", text(activity, R.id.txtSpeedDir));
        assertEquals("VISIBILITY: 990  (9.9 mil)", text(activity, R.id.txtVisibility));
    }

    @Test
    public void fetchesAgainOnlyWhenMovedOver5kmOrAfter30Minutes() throws Exception {
        // Registered before the first fetch so that no answer is missed.
        YahooWeatherHelper.getInstance().addWeatherListener(recorder);
        fetch(40.71, -74.01);
        await(() -> updated.size() == 1);
        age(29);
        fetch(40.746, -74.01); // 4 km away, 29 min later: nothing (else London below is dropped or follows it)
        fetch(51.51, -0.13);
        await(() -> updated.size() == 2);
        assertEquals(Arrays.asList("New York", "London"), cities());

        // 0.054° of latitude is about 6 km, past the 5 km limit, so a fetch happens although no
        // time has passed.
        fetch(51.564, -0.13); // 6 km away
        await(() -> updated.size() == 3);
        age(30);
        // The position is the same, but with the last answer aged 30 minutes the time rule alone
        // brings a fourth fetch.
        fetch(51.564, -0.13);
        await(() -> updated.size() == 4);
        assertEquals(Arrays.asList("New York", "London", "London", "London"), cities());
    }

    @Test
    public void failedFetchIsReportedAndDoesNotBlockTheNext() throws Exception {
        YahooWeatherHelper.getInstance().addWeatherListener(recorder);
        fetch(Double.NaN, -74.01); // the server answers 400 to lat=NaN
        await(() -> failed.size() == 1);
        assertEquals(Arrays.asList("null/true"), failed);

        fetch(40.71, -74.01);
        // A success straight after a failure shows that the failure left nothing blocking.
        await(() -> updated.size() == 1);
        fetch(Double.NaN, -74.01);
        await(() -> failed.size() == 2);
        // After a success, the failure carries the last good info with first false and adds no
        // update.
        assertEquals(Arrays.asList("null/true", "New York/false"), failed);
        assertEquals(Arrays.asList("New York"), cities());
    }
}
