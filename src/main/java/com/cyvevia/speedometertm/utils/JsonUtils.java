/*
 * Converts between lists of LatLng points and JSON arrays of [latitude, longitude] pairs. The two
 * methods are inverses: a point becomes a two-element array and is read back from indexes 0 and 1.
 */
package com.cyvevia.speedometertm.utils;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JsonUtils {
    public static JSONArray toJsonArray(List<LatLng> points) {
        JSONArray arr = new JSONArray();
        for (LatLng p : points) {
            arr.put(new JSONArray(Arrays.asList(p.latitude, p.longitude)));
        }
        return arr;
    }

    /**
     * Throws JSONException if an element is not an array or lacks two numbers; the partly built
     * list is then not returned.
     */
    public static List<LatLng> toLatLngList(JSONArray arr) throws JSONException {
        List<LatLng> list = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONArray p = arr.getJSONArray(i);
            list.add(new LatLng(p.getDouble(0), p.getDouble(1)));
        }
        return list;
    }
}
