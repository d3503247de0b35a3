package com.welrovan.smart.android.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The lock screen's settings, kept in SharedPreferences; init(Context) loads them at start.
 */
public class LockSetting {

    private static LockSetting sInstance;

    private final SharedPreferences mPrefs;

    private LockSetting(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences("lock_settings", Context.MODE_PRIVATE);
    }

    public static LockSetting get() {
        // Null until init(Context) has run.
        return sInstance;
    }

    public static void init(Context context) {
        // Each call replaces the instance, but it reads the same preferences file.
        sInstance = new LockSetting(context);
    }

    /** On unless the user turned it off: the welcome wizard asks for notification access for it. */
    public boolean isLockScreenEnable() {
        // On by default when never set.
        return mPrefs.getBoolean("pref_lock_screen", true);
    }

    public void setLockScreenEnable(boolean enable) {
        mPrefs.edit().putBoolean("pref_lock_screen", enable).apply();
    }
}
