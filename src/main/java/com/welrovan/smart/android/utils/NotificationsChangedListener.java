package com.welrovan.smart.android.utils;

import java.util.List;

/**
 * Told of active notifications by package, on the main thread.
 */
public interface NotificationsChangedListener {

    /** wholePackage: data holds all of the package's keys, not only a new one. */
    void onNotificationPosted(String packageName, NotificationData data, boolean wholePackage);

    void onNotificationRemoved(String packageName, NotificationData data);

    void onNotificationFullRefresh(List<NotificationData> data);
}
