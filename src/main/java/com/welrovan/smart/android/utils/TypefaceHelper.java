package com.welrovan.smart.android.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads a font from a package's assets once and keeps it; null when the asset cannot be read.
 */
public class TypefaceHelper {
    private static final Map<String, Typeface> sCache = new HashMap<>();

    /**
     * Synchronized because the cache is one shared HashMap.
     */
    public static synchronized Typeface get(Context context, String path) {
        // The package is part of the key, so the same path read through two packages' contexts
        // gives two fonts.
        String key = context.getPackageName() + "/" + path;
        Typeface typeface = sCache.get(key);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), path);
                sCache.put(key, typeface);
            } catch (RuntimeException ignored) {
            }
        }
        return typeface;
    }
}
