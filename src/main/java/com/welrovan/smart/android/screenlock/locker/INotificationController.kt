/*
 * Defines the callbacks a lock screen list receives: a batch of added notifications, a removal by
 * id, key and package, and a refresh. The companion checks whether NLService is an enabled
 * notification listener. It also holds NTBean, the plain record that carries each notification.
 */
package com.welrovan.smart.android.screenlock.locker

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.graphics.drawable.Drawable
import android.provider.Settings
import android.widget.RemoteViews
import com.welrovan.smart.android.screenlock.NLService

/**
 * The lock screen's list of notifications, fed by NLService.
 */
interface INotificationController {

    fun onItemsAdded(items: List<Companion.NTBean>)

    fun onRemoved(id: Int, key: String?, packageName: String?)

    fun update()

    companion object {

        /** Whether the user has given this app notification access. */
        @JvmStatic
        fun isEnabled(context: Context): Boolean {
            // The secure setting is a colon-separated list of flattened component names. Null
            // means no listener is enabled, so access is reported as off.
            val flat = Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners") ?: return false
            val own = ComponentName(context, NLService::class.java)
            // Matching uses ComponentName equality, so a listener in another package with the same
            // class name does not count.
            return flat.split(":").any { ComponentName.unflattenFromString(it) == own }
        }

        /** One notification as the lock screen shows it. */
        class NTBean {
            @JvmField var appName: String = ""
            @JvmField var postTime: Long = 0
            @JvmField var isCustom: Boolean = false
            @JvmField var time: Long = 0
            @JvmField var title: String = ""
            @JvmField var content: String = ""
            @JvmField var largeIcon: Drawable? = null
            @JvmField var appIcon: Drawable? = null
            @JvmField var viewSmall: RemoteViews? = null
            @JvmField var hasLarge: Boolean = false
            @JvmField var packageName: String = ""
            @JvmField var cancelable: Boolean = false
            /**
             * mKey is what the lock screen matches entries by when it replaces or removes them.
             */
            @JvmField var mKey: String? = null
            @JvmField var mId: Int = 0
            @JvmField var pIntent: PendingIntent? = null
        }
    }
}
