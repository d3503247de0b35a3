/*
 * A single-method callback reporting whether loading is in progress.
 */
package com.welrovan.smart.android.dytheme.api

fun interface RxUpdateObserver {
    fun onUpdate(isLoading: Boolean)
}
