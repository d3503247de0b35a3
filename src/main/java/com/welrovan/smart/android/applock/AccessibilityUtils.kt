package com.welrovan.smart.android.applock

/** Whether LockAccessibilityService is connected, as the service reports it. */
object AccessibilityUtils {

    @JvmStatic
    var isServiceRunning = false
        private set

    /**
     * The only way code outside this object can change isServiceRunning; the service calls it as
     * it connects and disconnects.
     */
    fun setServiceRunningBind(running: Boolean) {
        isServiceRunning = running
    }
}
