package com.welrovan.smart.android.news.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * The load state of each AdMob native unit, so one unit has one request in flight at a time.
 */
public class AdHelper {

    private enum State {LOADING, LOADED, ERROR}

    /**
     * Guarded by the class lock, since every accessor is synchronized.
     */
    private static final Map<String, State> sStates = new HashMap<>();

    /**
     * True unless a request for the unit is in flight. A unit never requested, or one that failed,
     * may load again.
     */
    public static synchronized boolean shouldShowAdMobNative(String unit) {
        return sStates.get(unit) != State.LOADING;
    }

    public static synchronized void setAdMobNativeLoading(String unit) {
        sStates.put(unit, State.LOADING);
    }

    public static synchronized void setAdMobNativeLoaded(String unit) {
        sStates.put(unit, State.LOADED);
    }

    public static synchronized void setAdMobNativeError(String unit) {
        sStates.put(unit, State.ERROR);
    }
}
