package com.welrovan.smart.android.screenlock;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;

import com.welrovan.smart.android.core.utils.ThemeUtils;
import com.welrovan.smart.android.screenlock.locker.INotificationController;
import com.welrovan.smart.android.settings.LockSetting;

/**
 * Keeps the lock screen's receivers running while the app is not in front: when the screen turns
 * on and the lock screen is enabled, it shows LockScreenActivity.
 */
public class ScreenRecieverService extends Service {

    private final BroadcastReceiver mScreenOnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The setting is read at each screen-on, so switching it takes effect without
            // restarting the service.
            if (LockSetting.get().isLockScreenEnable()) {
                // A service has no task of its own, so the activity needs FLAG_ACTIVITY_NEW_TASK.
                startActivity(new Intent(context, LockScreenActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    };

    /** Starts this service and, where access is granted, asks the system to bind the listener. */
    public static void checkAndStartService(Context context, Class<?> listener) {
        try {
            context.startService(new Intent(context, ScreenRecieverService.class));
        } catch (IllegalStateException ignored) {
            // not allowed from the background; the next start of the app tries again
        }
        // The system binds the listener only with notification access, so a rebind is asked for
        // only then.
        if (INotificationController.isEnabled(context)) {
            NotificationListenerService.requestRebind(new ComponentName(context, listener));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // SCREEN_ON reaches only receivers registered at run time
        ThemeUtils.registerReceiver(this, mScreenOnReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON), false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system restarts the service after killing it, so the screen-on receiver comes back.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(mScreenOnReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, never bound.
        return null;
    }
}
