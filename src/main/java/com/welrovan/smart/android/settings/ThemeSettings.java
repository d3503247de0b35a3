package com.welrovan.smart.android.settings;

import android.graphics.Color;

import com.welrovan.smart.android.diy.ThemeHelper;

/**
 * Colours of the launcher's own widgets, as the current theme pack sets them.
 */
public class ThemeSettings {

    private static final ThemeSettings sInstance = new ThemeSettings();

    public static ThemeSettings get() {
        return sInstance;
    }

    public int getClockDateColor() {
        // Read from the current theme on each call, so a theme change shows at once. Falls back to
        // white when the theme sets no colour.
        return ThemeHelper.get().getTheme().getColor("clock_date_color", Color.WHITE);
    }

    public int getClockTimeAmColor() {
        return ThemeHelper.get().getTheme().getColor("clock_time_am_color", Color.WHITE);
    }
}
