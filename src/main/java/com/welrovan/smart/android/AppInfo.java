/*
 * Holds what the home page needs to show and start one launchable activity: its component, a
 * launch intent built from it, and the title and icon bitmap that IconCache fills in. The
 * ResolveInfo constructor fills every field. The ComponentName constructor sets only the component
 * and intent, so title and icon stay null until IconCache.getTitleAndIcon is called on the object.
 */
package com.welrovan.smart.android;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * A launchable activity shown on the home page.
 */
public class AppInfo {

    public ComponentName componentName;
    public Intent intent;
    public CharSequence title;
    public Bitmap iconBitmap;
    /** The badge count drawn on the icon. */
    public int unreadNum;
    public int flags;

    public AppInfo(PackageManager pm, ResolveInfo info, IconCache iconCache, HashMap<Object, CharSequence> labelCache) {
        this(LauncherModel.getComponentNameFromResolveInfo(info));
        try {
            // If the package manager no longer knows the package, flags stays 0, the same value a
            // system app gets.
            flags = initFlags(pm.getPackageInfo(componentName.getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        iconCache.getTitleAndIcon(this, info, labelCache);
    }

    public AppInfo(PackageManager pm, ComponentName component, IconCache iconCache, HashMap<Object, CharSequence> labelCache) {
        this(component);
    }

    private AppInfo(ComponentName component) {
        componentName = component;
        intent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(component)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    }

    public Intent getIntent() {
        return intent;
    }

    public static int initFlags(PackageInfo pi) {
        // Returns 1 for an app without FLAG_SYSTEM and 0 for a system app. For example,
        // application flags 0x81 have bit 0x1 set, so the result is 0.
        return (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0 ? 1 : 0;
    }
}
