/*
 * Weather data read from the service response; every value is kept as the raw string received.
 * updatedDate holds the local fetch time, which is used for the cache age check.
 */
package com.cyvevia.speedometertm.weather;

import java.util.Date;

public class WeatherInfo {
    public String locationCity;
    public String conditionText;
    public String conditionTemp;
    public String forecastLow;
    public String forecastHigh;
    public String windSpeed;
    public String windDirection;
    public String atmosphereVisibility;
    public String astronomySunrise;
    public String astronomySunset;
    public Date updatedDate;
}
