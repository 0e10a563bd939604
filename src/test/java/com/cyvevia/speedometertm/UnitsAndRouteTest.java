/*
 * Plain JUnit checks, with no runner, of UnitConverter's conversions, compass points, accuracy
 * levels and coordinate formats, and of JsonUtils carrying a LatLng route through JSON text and
 * back. The inputs sit where a rounding or a range switches, so any change of rule shows up here.
 */
package com.cyvevia.speedometertm;

import com.cyvevia.speedometertm.utils.JsonUtils;
import com.cyvevia.speedometertm.utils.UnitConverter;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class UnitsAndRouteTest {
    @Test
    public void conversionsGiveTheUnitsTheLabelsPrint() {
        assertEquals(36.0, UnitConverter.mpsToKmh(10), 1e-9);
        assertEquals(22.369, UnitConverter.mpsToMph(10), 1e-3);
        assertEquals(1.5, UnitConverter.meterToKm(1500), 1e-9);
        assertEquals(1.0, UnitConverter.meterToMiles(1609.344), 1e-9);
        assertEquals(100.0, UnitConverter.meterToFeet(30.48), 1e-9);
        assertEquals(16.09344, UnitConverter.mphToKmh(10), 1e-9);
        assertEquals(16.09344f, UnitConverter.milTokm(10f), 1e-4f);
        // The result is an int: 68 gives exactly 20, 34 gives 1.11 which comes out as 1, and −40
        // is where both scales meet.
        assertEquals(20, UnitConverter.fahrenheitToCelcius(68));
        assertEquals(1, UnitConverter.fahrenheitToCelcius(34));
        assertEquals(-40, UnitConverter.fahrenheitToCelcius(-40));
    }

    @Test
    public void headingPointsAndAccuracyLevelsTurnAtTheirEdges() {
        // Eight 45° sectors are centred on the points: 22 is still N and 23 is NE, 337 is NW and
        // 338 is N. −90 gives W and 450 gives E, so angles outside 0–360 wrap.
        String[] expected = {"N", "N", "NE", "E", "NW", "N", "W", "E"};
        int[] degrees = {0, 22, 23, 90, 337, 338, -90, 450};
        for (int i = 0; i < degrees.length; i++) {
            assertEquals("" + degrees[i], expected[i], UnitConverter.headingSymbol(degrees[i]));
        }
        // Accuracy in metres maps to a level: 5 or better is 4, just over 5 drops to 3, 50 is
        // still 1 and 51 is 0.
        assertEquals(4, UnitConverter.accuracyLevel(5));
        assertEquals(3, UnitConverter.accuracyLevel(5.1));
        assertEquals(1, UnitConverter.accuracyLevel(50));
        assertEquals(0, UnitConverter.accuracyLevel(51));
    }

    @Test
    public void coordinatesPrintAsDmsAndDmm() {
        // 40.446111° is 40° and 26.767', which is 26' and 46.0". 10.9999999 reaches 60" and
        // carries to 11°0'0", so rounding happens before the value is split.
        assertEquals("40°26'46\"N", UnitConverter.convertLatitudeToDMS(40.446111));
        assertEquals("33°52'0\"S", UnitConverter.convertLatitudeToDMS(-33.866667));
        assertEquals("79°58'56\"W", UnitConverter.convertLongitudeToDMS(-79.982222));
        assertEquals("11°0'0\"E", UnitConverter.convertLongitudeToDMS(10.9999999));
        // DMM keeps three decimals of minutes (0.446111 × 60 = 26.767) and keeps the sign on the
        // degrees instead of a hemisphere letter.
        assertEquals("40°26.767'", UnitConverter.convertCoordinateToDMM(40.446111));
        assertEquals("-79°58.933'", UnitConverter.convertCoordinateToDMM(-79.982222));
    }

    @Test
    public void routeSurvivesItsJsonRoundTripInOrder() throws Exception {
        List<LatLng> route = Arrays.asList(new LatLng(48.8584, 2.2945), new LatLng(-33.8568, 151.2153), new LatLng(0, -0.5));
        // The array is printed and reparsed, so the route really passes through text. List
        // equality checks both order and each LatLng's coordinates, including the negative
        // fraction in the last point.
        List<LatLng> back = JsonUtils.toLatLngList(new org.json.JSONArray(JsonUtils.toJsonArray(route).toString()));
        assertEquals(route, back);
    }
}
