/*
 * Lists the packages whose activities answer the calendar app category, in the order the package
 * manager returns them.
 */
package com.welrovan.smart.android.diy;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

public class ThemeProvider {

    /** The packages of the installed calendar apps, whose icons show the day. */
    public static List<String> getCalenderApps(Context context) {
        List<String> packages = new ArrayList<>();
        Intent intent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_CALENDAR);
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)) {
            // A package with several matching activities is listed only once.
            if (!packages.contains(info.activityInfo.packageName)) packages.add(info.activityInfo.packageName);
        }
        return packages;
    }
}
