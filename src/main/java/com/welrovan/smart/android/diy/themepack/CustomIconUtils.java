package com.welrovan.smart.android.diy.themepack;

import android.content.Context;
import android.content.Intent;

import com.welrovan.smart.android.provider.DatabaseHandler;
import com.welrovan.smart.android.settings.AppSettings;

public class CustomIconUtils {

    /** Goes back to the launcher's own theme. */
    public static void applyIconPack(Context context, Runnable onDone) {
        applyIconPack(context, context.getPackageName(), null, onDone);
    }

    /**
     * Makes the pack (a package, "system_theme" or a downloaded theme's id) current: reloads it,
     * records it for the theme provider and the settings, and tells the home screen to redraw.
     */
    public static void applyIconPack(Context context, String id, String name, Runnable onDone) {
        // Reloaded before the broadcast, so receivers read the new pack.
        ThemeFactory.get(context).reloadIconPack(id, name);
        DatabaseHandler.getInstance(context).setCurrentPackage(id);
        AppSettings.get(context).setIconPack(id);
        // setPackage keeps the broadcast inside this app.
        context.sendBroadcast(new Intent(ThemePack.ACTION_THEME_CHANGED).setPackage(context.getPackageName()));
        // Runs on the caller's thread after all the steps above; onDone must not be null.
        onDone.run();
    }
}
