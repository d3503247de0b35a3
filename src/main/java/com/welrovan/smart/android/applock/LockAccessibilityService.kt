/*
 * Turns two app-defined broadcast actions into system global actions: one locks the screen and the
 * other opens the recents screen. When the accessibility service connects, it registers its
 * receiver once, guarded by an atomic flag, and unregisters it in onDestroy. Settings singletons
 * are loaded before the receiver is registered. The event and interrupt callbacks are empty, so
 * the service acts only on these broadcasts.
 */
package com.welrovan.smart.android.applock

import android.accessibilityservice.AccessibilityService
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.view.accessibility.AccessibilityEvent
import com.welrovan.smart.android.core.utils.ThemeUtils
import com.welrovan.smart.android.settings.AppSettings
import com.welrovan.smart.android.settings.LockSetting
import java.util.concurrent.atomic.AtomicBoolean

class LockAccessibilityService : AccessibilityService() {

    /**
     * Marks the receiver as registered; it is cleared when registration fails or when the receiver
     * is unregistered.
     */
    private val registered = AtomicBoolean(false)

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.getAction() == "com.welrovan.smart.android.lock.ACTION_LOCK_SCREEN") {
                // Both actions are handled only on Android P (API 28) and above; on older versions
                // the broadcast is ignored.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) lockScreen()
            } else if (intent?.getAction() == "com.welrovan.smart.android.lock.ACTION_RECENT") {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) showRecentScreen()
            }
        }
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        AccessibilityUtils.setServiceRunningBind(true)
        register()
    }

    private fun register() {
        try {
            // getAndSet checks and sets the flag in one atomic step, so only the first caller goes
            // on to register.
            if (registered.getAndSet(true)) {
                return
            }
            AppSettings.get(applicationContext)
            // LockSetting is initialised only when it has no instance yet, so a repeated connect
            // does not initialise it again.
            if (LockSetting.get() == null) {
                LockSetting.init(applicationContext)
            }
            val filter = IntentFilter()
            filter.addAction("com.welrovan.smart.android.lock.ACTION_LOCK_SCREEN")
            filter.addAction("com.welrovan.smart.android.lock.ACTION_RECENT")
            ThemeUtils.registerReceiver(applicationContext, receiver, filter, false)
        } catch (e: Exception) {
            // Clearing the flag lets a later register call try again.
            registered.set(false)
        }
    }

    override fun onDestroy() {
        AccessibilityUtils.setServiceRunningBind(false)
        unregister()
        super.onDestroy()
    }

    private fun unregister() {
        if (registered.get()) try {
            // The flag is cleared before unregistering, so even if unregisterReceiver throws and
            // the exception is swallowed, a later register will run again.
            registered.set(false)
            applicationContext.unregisterReceiver(receiver)
            return
        } catch (e: Exception) {
        }
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
    }

    override fun onInterrupt() {
    }

    fun lockScreen() {
        try {
            // The boolean result of performGlobalAction is ignored, and exceptions are swallowed.
            performGlobalAction(GLOBAL_ACTION_LOCK_SCREEN)
        } catch (ignore: Exception) {
        }
    }

    fun showRecentScreen() {
        try {
            performGlobalAction(GLOBAL_ACTION_RECENTS)
        } catch (ignore: Exception) {
        }
    }
}
