package com.welrovan.smart.android.search.utils;

import android.content.Context;
import android.content.Intent;
import android.provider.AlarmClock;

public class TagsHandler {

    /** The device's clock app, or null when none is installed. */
    public static Intent getClockIntent(Context context) {
        Intent intent = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
        // Null instead of an intent that would fail to start when no activity handles it.
        return intent.resolveActivity(context.getPackageManager()) != null ? intent : null;
    }
}
