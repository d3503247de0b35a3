/*
 * Wraps the launcher_settings preferences file in a singleton. get(Context) creates the instance
 * on first use; get() returns it and is null until some get(Context) call has run. The setters
 * save with apply, which writes asynchronously.
 */
package com.welrovan.smart.android.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The launcher's settings, kept in SharedPreferences; get(Context) initialises it once.
 */
public class AppSettings {

    private static AppSettings sInstance;

    private final SharedPreferences mPrefs;

    private AppSettings(Context context) {
        // The application context is used, so the singleton does not keep an Activity alive.
        mPrefs = context.getApplicationContext().getSharedPreferences("launcher_settings", Context.MODE_PRIVATE);
    }

    public static AppSettings get() {
        return sInstance;
    }

    public static AppSettings get(Context context) {
        if (sInstance == null) {
            sInstance = new AppSettings(context);
        }
        return sInstance;
    }

    public boolean isAnimateWidget() {
        // Returns true while the key has never been written.
        return getBool("pref_animate_widget", true);
    }

    public String getIconPack() {
        return mPrefs.getString("pref_icon_pack", "com.welrovan.smart.android");
    }

    public long getLastThemeChange() {
        return mPrefs.getLong("pref_last_theme_change", 0);
    }

    public void setIconPack(String iconPack) {
        // Changing the icon pack also stamps pref_last_theme_change with the current time in ms,
        // which getLastThemeChange returns. A value of 0 means the pack was never changed.
        mPrefs.edit().putString("pref_icon_pack", iconPack)
                .putLong("pref_last_theme_change", System.currentTimeMillis()).apply();
    }

    public int getInt(String key, int defValue) {
        return mPrefs.getInt(key, defValue);
    }

    public void setInt(String key, int value) {
        mPrefs.edit().putInt(key, value).apply();
    }

    public boolean getBool(String key, boolean defValue) {
        return mPrefs.getBoolean(key, defValue);
    }

    public void setBool(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return mPrefs.getString(key, defValue);
    }

    public void setString(String key, String value) {
        mPrefs.edit().putString(key, value).apply();
    }
}
