package com.welrovan.smart.android.diy.themepack;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.welrovan.smart.android.settings.AppSettings;

/**
 * Holds the launcher's current ThemePack: on first use the default theme, then the pack the
 * settings record, if another.
 */
public class ThemeFactory {
    public static final ThemeFactory INSTANCE = new ThemeFactory();

    private ThemePack mTheme;

    private ThemeFactory() {
    }

    public ThemeFactory get() {
        return this;
    }

    public static synchronized ThemeFactory get(Context context) {
        if (INSTANCE.mTheme == null) {
            Context app = context.getApplicationContext();
            INSTANCE.mTheme = new ThemePack(app).defaultReset();
            String iconPack = AppSettings.get(app).getIconPack();
            if (!app.getPackageName().equals(iconPack)) INSTANCE.reloadIconPack(iconPack, null);
        }
        return INSTANCE;
    }

    public ThemePack getTheme() {
        return mTheme;
    }

    /** The app's icon drawn through the current pack, for the icon cache. */
    public Bitmap getThemedIcon(ComponentName component, Drawable icon, int iconDpi) {
        return mTheme.getThemedIcon(component, icon, iconDpi);
    }

    void reloadIconPack(String id, String name) {
        mTheme.clear();
        mTheme.reloadIconPack(id, name);
    }
}
