package com.welrovan.smart.android.dytheme.api

import android.content.Context
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sends the user's uuid with every call. A call that fails on the way flags the client, so the
 * next initDy/initAct builds a new one.
 */
class DyInterceptor(private val context: Context, private val uuid: String) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response = try {
        chain.proceed(chain.request().newBuilder().header("uuid", uuid).header("package", context.packageName).build())
    } catch (e: IOException) {
        DyApiService.errorOnIntercept = true
        throw e
    }
}
