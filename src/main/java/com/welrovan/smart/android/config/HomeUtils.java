package com.welrovan.smart.android.config;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.PackageManager;

import com.welrovan.smart.android.Launcher;

public class HomeUtils {

    /** Whether this app is the default home. */
    public static boolean isDefaultSet(Context context) {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // With MATCH_DEFAULT_ONLY and no default home chosen, the system's chooser is returned
        // instead, so this gives false.
        ResolveInfo info = context.getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        return info != null && info.activityInfo != null && context.getPackageName().equals(info.activityInfo.packageName);
    }

    /** Drops this app's stale default-activity choices, so the system asks again which home to use. */
    public static void cleanHome(Launcher launcher) {
        launcher.getPackageManager().clearPackagePreferredActivities(launcher.getPackageName());
    }
}
