package com.welrovan.smart.android;

import android.content.ComponentName;
import android.content.Context;

/**
 * Which launchable activities the home page shows: all but the launcher's own.
 */
public class AppFilter {

    private final String mOwnPackage;

    public AppFilter(Context context) {
        mOwnPackage = context.getPackageName();
    }

    /**
     * Hides only the launcher's own package; every other package's activities pass, whatever their
     * class.
     */
    public boolean shouldShowApp(ComponentName app) {
        return !mOwnPackage.equals(app.getPackageName());
    }
}
