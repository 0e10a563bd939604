/*
 * Static unit conversions and formatting for distance, speed, temperature, heading names, GPS
 * accuracy and coordinates. All results are computed directly from the argument, with no shared
 * state. Text is formatted in a US locale so digits and separators do not vary by device.
 */
package com.cyvevia.speedometertm.utils;

import java.util.Locale;

public class UnitConverter {
    /**
     * Eight compass points, one per 45°, starting at north and going clockwise.
     */
    private static final String[] POINTS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    public static double meterToKm(double m) {
        return m / 1000.0;
    }

    public static double meterToMiles(double m) {
        return m / 1609.344;
    }

    public static double meterToFeet(double m) {
        return m / 0.3048;
    }

    public static double mpsToKmh(double mps) {
        return mps * 3.6;
    }

    public static double mpsToMph(double mps) {
        return mps * 3600 / 1609.344;
    }

    public static double mphToKmh(double mph) {
        return mph * 1.609344;
    }

    public static float milTokm(float miles) {
        return miles * 1.609344f;
    }

    public static int fahrenheitToCelcius(int f) {
        // The multiplication is integer but the division is float, so rounding happens once; for
        // example, 100 °F gives 340 / 9 = 37.78, which rounds to 38.
        return Math.round((f - 32) * 5 / 9f);
    }

    public static String headingSymbol(int degrees) {
        int d = (degrees % 360 + 360) % 360;
        // Adding 22 centres each 45° sector on its point; for example, 22 maps to N, 23 to NE and
        // 338 to 360 / 45 = 8, which wraps to N.
        return POINTS[(d + 22) / 45 % 8];
    }

    /**
     * Maps accuracy in meters to 0–4, the same range as the four accuracy bars in GaugeView; for
     * example, 7 m gives 3.
     */
    public static int accuracyLevel(double metres) {
        if (metres <= 5) return 4;
        if (metres <= 10) return 3;
        if (metres <= 25) return 2;
        if (metres <= 50) return 1;
        return 0;
    }

    public static String convertLatitudeToDMS(double lat) {
        return toDMS(lat, lat < 0 ? "S" : "N");
    }

    public static String convertLongitudeToDMS(double lng) {
        return toDMS(lng, lng < 0 ? "W" : "E");
    }

    public static String convertCoordinateToDMM(double coord) {
        double a = Math.abs(coord);
        int deg = (int) a;
        // Sign is written separately so negatives show as, for example, -12.5 becoming
        // "-12°30.000'".
        return String.format(Locale.US, "%s%d°%.3f'", coord < 0 ? "-" : "", deg, (a - deg) * 60);
    }

    private static String toDMS(double coord, String hemisphere) {
        // Rounds to whole seconds before splitting, so carries stay correct; for example, 12.99999
        // becomes 46800 s, shown as 13°0'0".
        long s = Math.round(Math.abs(coord) * 3600);
        return String.format(Locale.US, "%d°%d'%d\"%s", s / 3600, s / 60 % 60, s % 60, hemisphere);
    }
}
