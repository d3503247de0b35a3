/*
 * Helpers for connectivity, the status bar height and dp-to-px conversion, all read through the
 * given Context.
 */
package com.welrovan.smart.android.common

import android.content.Context
import android.net.ConnectivityManager

/**
 * With no manager or no active network the result is false.
 */
@Suppress("DEPRECATION")
fun isNetworkAvailable(context: Context): Boolean {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    return manager?.activeNetworkInfo?.isConnected == true
}

/** The status bar's height in pixels, 0 where the system has none. */
fun getStatusBarHeight(context: Context): Int {
    val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
    return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
}
/**
 * The JVM name differs so this does not clash with the top-level function, which has the same JVM
 * signature.
 */
@JvmName("isContextNetworkAvailable")
fun Context.isNetworkAvailable(): Boolean = isNetworkAvailable(this)

/**
 * Adding 0.5 before truncating rounds to the nearest pixel. For example, 10 dp at density 2.625
 * gives 26.
 */
fun dip2px(context: Context, dpValue: Float): Int =
    (dpValue * context.resources.displayMetrics.density + 0.5f).toInt()
