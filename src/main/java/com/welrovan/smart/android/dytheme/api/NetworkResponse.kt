/*
 * Carries a call's outcome as Success, Error or Exception, with accessors named like Retrofit's
 * Response, so callers can read code, isSuccessful, body and errorBody.
 */
package com.welrovan.smart.android.dytheme.api

import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody

/** The outcome of a call to the themes API. */
sealed class NetworkResponse<out T> {
    data class Success<T>(val code: Int, val body: T) : NetworkResponse<T>()
    data class Error(val code: Int, val message: String?) : NetworkResponse<Nothing>()
    data class Exception(val e: java.lang.Exception) : NetworkResponse<Nothing>()

    fun code(): Int = when (this) {
        is Success -> code
        is Error -> code
        is Exception -> -1
    }

    /**
     * Renames the getter on the JVM, where it would clash with isSuccessful().
     */
    @get:JvmName("isSuccessfulValue")
    val isSuccessful: Boolean get() = this is Success

    fun isSuccessful(): Boolean = isSuccessful

    fun body(): T? = (this as? Success)?.body

    fun errorBody(): ResponseBody? = (this as? Error)?.message?.toResponseBody()
}
