package com.welrovan.smart.android.screenlock;

import android.service.notification.NotificationListenerService;

import com.welrovan.smart.android.screenlock.locker.INotificationController;

/**
 * A notification listener that the lock screen's list (controller) drives: it clears one or all
 * notifications and asks for the whole list again.
 */
public abstract class BaseNotificationService extends NotificationListenerService {

    /** The lock screen's notification list, while one shows. */
    public static INotificationController controller;

    public abstract void onClearAll();

    /**
     * key identifies the notification; id and packageName go with it.
     */
    public abstract void onClear(int id, String key, String packageName);

    /**
     * Hands every current notification to controller again, as a lock screen coming to the front
     * asks.
     */
    public abstract void onUpdateAll();
}
