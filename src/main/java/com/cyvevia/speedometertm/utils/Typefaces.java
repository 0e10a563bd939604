/*
 * Caches Typefaces loaded from assets by path, so each font file is read once per process. Access
 * is synchronized on the cache, and a failed load returns null.
 */
package com.cyvevia.speedometertm.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class Typefaces {
    private static final Map<String, Typeface> cache = new HashMap<>();

    public static Typeface get(Context c, String assetPath) {
        synchronized (cache) {
            if (!cache.containsKey(assetPath)) {
                try {
                    cache.put(assetPath, Typeface.createFromAsset(c.getAssets(), assetPath));
                } catch (Exception e) {
                    // A failure is not cached, so a later call with the same path tries again.
                    return null;
                }
            }
            return cache.get(assetPath);
        }
    }
}
