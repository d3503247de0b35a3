/*
 * One background thread runs I/O work in submission order, and main-thread work is posted to the
 * main looper's queue.
 */
package com.welrovan.smart.android.core.api

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

object AppExecutors {

    private val io = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    fun executeOnIoThread(runnable: Runnable) = io.execute(runnable)

    fun executeOnMainThread(runnable: Runnable) {
        main.post(runnable)
    }
}
