/*
 * Receives the results of a weather update.
 */
package com.cyvevia.speedometertm.weather;

public interface WeatherCallBack {
    void weatherUpdated(WeatherInfo info);

    /**
     * info is the last successful result, or null; first is true when there has never been one.
     */
    void updateFailed(WeatherInfo info, boolean first);
}
