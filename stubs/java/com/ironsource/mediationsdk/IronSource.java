// Stands in for the IronSource mediation SDK: no mediated ads, so lifecycle calls have nothing to do.
package com.ironsource.mediationsdk;

import android.app.Activity;

public class IronSource {
    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }
}
