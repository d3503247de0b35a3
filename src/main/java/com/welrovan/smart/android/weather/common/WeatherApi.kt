/*
 * Forwards the network check to the shared common isNetworkAvailable function.
 */
package com.welrovan.smart.android.weather.common

import android.content.Context

object WeatherApi {
    fun isNetworkAvailable(context: Context): Boolean = com.welrovan.smart.android.common.isNetworkAvailable(context)
}
