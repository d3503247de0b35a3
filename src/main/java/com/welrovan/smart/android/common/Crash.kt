package com.welrovan.smart.android.common

import android.content.Context
import java.util.UUID

object Crash {

    /** The install id: made once and kept in the app's preferences. */
    @JvmStatic
    fun getUserid(context: Context): String {
        val prefs = context.getSharedPreferences("crash", Context.MODE_PRIVATE)
        // Made on the first call only. apply() writes to disk in the background, but later reads
        // in this process see the value at once.
        return prefs.getString("user_id", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("user_id", it).apply()
        }
    }
}
