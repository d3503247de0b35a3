package com.welrovan.smart.android.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class Crash {

    /** The install id: made once and kept in preferences. */
    public static String getUserid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("crash_prefs", Context.MODE_PRIVATE);
        String id = prefs.getString("user_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("user_id", id).apply();
        }
        return id;
    }
}
