package com.welrovan.smart.android.screenlock;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;

import com.welrovan.smart.android.screenlock.locker.INotificationController;

/**
 * Keeps the lock screen's receivers running while the app is not in front.
 */
public class ScreenRecieverService extends Service {

    /** Starts this service and, where access is granted, asks the system to bind the listener. */
    public static void checkAndStartService(Context context, Class<?> listener) {
        try {
            context.startService(new Intent(context, ScreenRecieverService.class));
        } catch (IllegalStateException ignored) {
            // not allowed from the background; the next start of the app tries again
        }
        if (INotificationController.isEnabled(context)) {
            NotificationListenerService.requestRebind(new ComponentName(context, listener));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
