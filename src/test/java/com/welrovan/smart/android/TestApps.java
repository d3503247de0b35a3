/*
 * Registers a package with its label in Robolectric's package manager, plus one launcher activity,
 * then sends the install or removal broadcast that a running launcher listens for.
 */
package com.welrovan.smart.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import org.robolectric.shadows.ShadowPackageManager;

/** Installs and removes launchable apps as the device's package manager would, with its broadcasts. */
final class TestApps {
    private TestApps() {}

    /**
     * Adds packageName.MainActivity with a MAIN/LAUNCHER filter and returns that component; the
     * label is set both on the application and on the activity.
     */
    static ComponentName install(Context context, String packageName, String label) {
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".MainActivity");
        pm.addActivityIfNotPresent(main).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
        // The data URI is "package:" plus the name. Receivers run only when the main looper is
        // idled.
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", packageName, null)));
        return main;
    }

    static void remove(Context context, String packageName) {
        // The removal broadcast carries the same kind of package URI as the install.
        shadowOf(context.getPackageManager()).removePackage(packageName);
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.fromParts("package", packageName, null)));
    }
}
