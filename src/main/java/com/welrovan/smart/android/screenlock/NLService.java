/*
 * Notification listener service that feeds two consumers: a static NotificationsChangedListener,
 * which gets notification keys grouped by package, and the inherited controller, which gets
 * lock-screen NTBean items. For the listener path, system callbacks go to a worker-looper handler
 * that turns StatusBarNotifications into NotificationData, then to a main-looper handler that
 * calls the listener. Static fields hold the connection flag, the listener and the running
 * instance, so code without a reference can ask for refreshes. groupKeys collects the keys of
 * notifications turned into beans, and both clear-all and update-all empty it.
 */
package com.welrovan.smart.android.screenlock;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.widget.RemoteViews;

import com.welrovan.smart.android.LauncherModel;
import com.welrovan.smart.android.screenlock.locker.INotificationController;
import com.welrovan.smart.android.utils.NotificationData;
import com.welrovan.smart.android.utils.NotificationsChangedListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NLService extends BaseNotificationService {
    /**
     * Message codes shared by both handlers; the worker forwards each result to the UI handler
     * under the same what value.
     */
    private static final int MSG_NOTIFICATION_POSTED = 1;
    private static final int MSG_NOTIFICATION_REMOVED = 2;
    private static final int MSG_NOTIFICATION_FULL_REFRESH = 3;
    private static final int MSG_NOTIFICATION_REFRESH_PACKAGE = 4;

    /**
     * Set by onListenerConnected and onListenerDisconnected; while it is false, refreshes send an
     * empty list or nothing, because active notifications are only queried when connected.
     */
    private static boolean sIsConnected;
    private static NotificationsChangedListener sNotificationsChangedListener;
    private static NLService sNotificationListenerInstance = null;

    private final Set<String> groupKeys = new HashSet<>();

    public static boolean isServiceRunningConnected() {
        return sIsConnected;
    }
    /** The running listener, which the lock screen asks to clear or list notifications. */
    public static NLService getInstance() {
        return sNotificationListenerInstance;
    }
    /**
     * Setting a listener while an instance exists queues a full refresh, so the new listener gets
     * the current state without waiting for the next event.
     */
    public static void setNotificationsChangedListener(final NotificationsChangedListener listener) {
        sNotificationsChangedListener = listener;
        if (sNotificationListenerInstance != null) {
            sNotificationListenerInstance.onNotificationFullRefresh();
        }
    }
    public NLService() {
        // onDestroy clears this static only if it still points at this instance, so a newer
        // instance is not unset by an older one.
        sNotificationListenerInstance = this;
    }
    /**
     * Runs on the main looper; each case checks the listener again because it may be unset after
     * the message was queued.
     */
    private final Handler.Callback mUiCallback = new Handler.Callback() {
        @Override
        @SuppressWarnings("unchecked")
        public boolean handleMessage(final Message message) {
            switch (message.what) {
                case MSG_NOTIFICATION_POSTED: {
                    if (sNotificationsChangedListener != null) {
                        final NotificationData obj = (NotificationData) message.obj;
                        sNotificationsChangedListener.onNotificationPosted(obj.getPackageName(), obj, false);
                    }
                    break;
                }
                case MSG_NOTIFICATION_REMOVED: {
                    if (sNotificationsChangedListener != null) {
                        final NotificationData obj = (NotificationData) message.obj;
                        sNotificationsChangedListener.onNotificationRemoved(obj.getPackageName(), obj);
                    }
                    break;
                }
                case MSG_NOTIFICATION_FULL_REFRESH: {
                    if (sNotificationsChangedListener != null ) {
                        final List<NotificationData> obj = (List<NotificationData>) message.obj;
                        // The listener gets its own copy of the list built on the worker thread.
                        sNotificationsChangedListener.onNotificationFullRefresh(new ArrayList<>(obj));
                    }
                    break;
                }
                case MSG_NOTIFICATION_REFRESH_PACKAGE: {
                    if (sNotificationsChangedListener != null) {
                        final NotificationData obj = (NotificationData) message.obj;
                        // Empty data means the package has no active notifications left, so it is
                        // reported as a removal; otherwise it is a post with the refresh flag
                        // true.
                        if (obj.isEmpty()) {
                            sNotificationsChangedListener.onNotificationRemoved(obj.getPackageName(), obj);
                        } else {
                            sNotificationsChangedListener.onNotificationPosted(obj.getPackageName(), obj, true);
                        }
                    }
                    break;
                }
            }
            return true;
        }
    };
    /**
     * Runs on LauncherModel's worker looper, builds NotificationData off the main thread and hands
     * it to mUiHandler. A SecurityException is logged and the message reports false.
     */
    private final Handler.Callback mWorkerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(final Message message) {



            try {
                switch (message.what) {
                    case MSG_NOTIFICATION_POSTED:
                    case MSG_NOTIFICATION_REMOVED: {
                        final StatusBarNotification sbn = (StatusBarNotification) message.obj;
                        // Posts and removals both become one-key NotificationData; the UI side
                        // tells them apart by the what code.
                        final NotificationData data = new NotificationData(sbn.getPackageName(), getUniqueKey(sbn));
                        mUiHandler.obtainMessage(message.what, data).sendToTarget();
                        break;
                    }
                    case MSG_NOTIFICATION_FULL_REFRESH: {
                        List<NotificationData> notifications;
                        // When not connected, an empty list is sent, so the listener sees zero
                        // notifications.
                        notifications = sIsConnected ? filterNotifications(getActiveNotificationsSafely()) : new ArrayList<>();
                        mUiHandler.obtainMessage(message.what, notifications).sendToTarget();
                        break;
                    }
                    case MSG_NOTIFICATION_REFRESH_PACKAGE: {
                        final String packageName = (String) message.obj;
                        NotificationData notifications = null;
                        if (sIsConnected) {
                            notifications = filterNotificationsByPackage(packageName, getActiveNotificationsSafely());
                        }
                        // notifications stays null only when not connected, and then nothing
                        // reaches the UI side.
                        if (notifications != null) {
                            mUiHandler.obtainMessage(message.what, notifications).sendToTarget();
                        }
                        break;
                    }
                }
                return true;
            } catch (SecurityException securityException) {
                Log.e(getClass().getSimpleName(), "F*** Huawei ffs", securityException);
                return false;
            }
        }
    };

    private final Handler mWorkerHandler = new Handler(LauncherModel.getWorkerLooper(), mWorkerCallback);
    private final Handler mUiHandler = new Handler(Looper.getMainLooper(), mUiCallback);
    /**
     * Any exception yields an empty array, so callers treat a failed query as no notifications.
     */
    StatusBarNotification[] getActiveNotificationsSafely() {
        try {
            return getActiveNotifications();
        } catch (Exception securityException) {
            return new StatusBarNotification[0];
        }
    }
    /**
     * Groups keys by package: active notifications a/1, a/2 and b/1 give two entries, a with two
     * keys and b with one. The list order follows the HashMap and is not defined.
     */
    private List<NotificationData> filterNotifications(final StatusBarNotification[] activeNotifications) {
        if (activeNotifications == null) {
            return new ArrayList<>();
        }
        final Map<String, NotificationData> notificationData = new HashMap<>();
        for (final StatusBarNotification sbn : activeNotifications) {
            final String packageName = sbn.getPackageName();
            final String uniqueKey = getUniqueKey(sbn);
            NotificationData data;
            if(notificationData.containsKey(packageName)) {
                if ((data = notificationData.get(packageName)) != null) {
                    data.addKey(uniqueKey);
                } else {
                    data = new NotificationData(packageName, uniqueKey);
                }
                notificationData.put(packageName, data);
            } else {
                notificationData.put(packageName, new NotificationData(packageName, uniqueKey));
            }
        }
        return new ArrayList<>(notificationData.values());
    }
    /**
     * Always returns non-null data; with no match its key set is empty, which the UI side reports
     * as a removal.
     */
    private NotificationData filterNotificationsByPackage(final String packageName, final StatusBarNotification[] activeNotifications) {
        final NotificationData data = new NotificationData(packageName);
        if (activeNotifications == null) {
            return data;
        }
        for (final StatusBarNotification sbn : activeNotifications) {
            if (sbn.getPackageName().equals(packageName)) {
                data.addKey(getUniqueKey(sbn));
            }
        }
        return data;
    }
    private void onNotificationFullRefresh() {
        mWorkerHandler.obtainMessage(MSG_NOTIFICATION_FULL_REFRESH).sendToTarget();
    }
    private void onNotificationRefreshPackage(final String packageName) {
        mWorkerHandler.obtainMessage(MSG_NOTIFICATION_REFRESH_PACKAGE, packageName).sendToTarget();
    }

    /**
     * Before KITKAT_WATCH there is no getKey, so the key is package plus id, for example "com.x"
     * and 7 give "com.x7".
     */
    public static String getUniqueKey(StatusBarNotification sbn){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            return sbn.getKey();
        } else {
            return sbn.getPackageName()+ sbn.getId();
        }
    }
    public void handleNotificationPosted(final StatusBarNotification sbn) {
        // Notifications without a package are dropped, since NotificationData is keyed by package.
        if (sbn == null || sbn.getPackageName() == null) {
            return;
        }
        mWorkerHandler.obtainMessage(MSG_NOTIFICATION_POSTED, sbn).sendToTarget();
    }
    public void handleNotificationRemoved(final StatusBarNotification sbn) {
        if (sbn == null || sbn.getPackageName() == null) {
            return;
        }
        mWorkerHandler.obtainMessage(MSG_NOTIFICATION_REMOVED, sbn).sendToTarget();
    }
    /**
     * Does nothing unless the listener is connected and an instance exists.
     */
    public static void updateNotificationBadge(final String packageName) {
        if (sIsConnected && sNotificationListenerInstance != null) {
            sNotificationListenerInstance.onNotificationRefreshPackage(packageName);
        }
    }

    @Override
    public void onClearAll() {
        try {
            // groupKeys is cleared before the cancel call, so it is emptied even when that call
            // throws.
            groupKeys.clear();
            cancelAllNotifications();
        } catch (SecurityException e) {

        }
    }

    @Override
    public void onClear(int id, String key, String packageName) {
        // On older platforms the key passed in is a tag, matching the tag that
        // shouldPostedNotification stores as mKey there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            doRemove(key);
        } else {
            doRemove(packageName, key, id);
        }
    }

    @Override
    public void onUpdateAll() {
        try {
            groupKeys.clear();
            StatusBarNotification[] sn = getActiveNotifications();
            if (sn == null) {
                return;
            }
            List<INotificationController.Companion.NTBean> ntBeans = new ArrayList<>();
            for (StatusBarNotification notice : sn) {
                if (!isBlack(notice)) {
                    INotificationController.Companion.NTBean bean = shouldPostedNotification(notice);
                    if (bean != null) ntBeans.add(bean);
                }
            }
            if (controller != null) controller.onItemsAdded(ntBeans);
        } catch (Exception e) {
            e.printStackTrace();
            if (controller != null) controller.update();
        }
    }

    public void onCreate() {
        super.onCreate();
        // appName and getMainIntent use this field; before it is set they catch the failure and
        // return "" or null.
        packageManager = getPackageManager();
    }

    /**
     * Null counts as filtered. Only notifications from "android" or "com.android.systemui" whose
     * title contains the fixed text are filtered. Any exception while reading the title lets the
     * notification through.
     */
    static boolean isBlack(StatusBarNotification sbn) {
        if (sbn == null) return true;
        try{
            if (sbn.getPackageName().equals("android") || sbn.getPackageName().equals("com.android.systemui")) {
                @SuppressLint("WrongConstant") String title = sbn.getNotification().extras.getString("android.title");
                return title != null && title.contains("CMM Launcher");
            }
        }catch (Exception e){

        }
        return false;
    }

    public void onDestroy() {
        super.onDestroy();
        if (sNotificationListenerInstance == this) sNotificationListenerInstance = null;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (!isBlack(sbn)) {
            handleNotificationPosted(sbn);
            INotificationController.Companion.NTBean bean = shouldPostedNotification(sbn);
            if (bean != null) {

                List<INotificationController.Companion.NTBean> ntBeans = new ArrayList<>();
                ntBeans.add(bean);
                if (controller != null) controller.onItemsAdded(ntBeans);
            }
            if (controller != null) controller.update();
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        if (sbn == null) return;
        handleNotificationRemoved(sbn);

        // Same key choice as shouldPostedNotification, so the remove below finds the key that was
        // added there.
        String mKey = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? sbn.getKey() : sbn.getTag();

        String groupKey = mKey;
        // From R on, a grouped notification also has a group key; groupKeys holds the own key that
        // shouldPostedNotification added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (sbn.isAppGroup()) groupKey = sbn.getGroupKey();
        }

        groupKeys.remove(mKey);

        // The controller gets the same id, key and package as the bean's mId, mKey and
        // packageName.
        if (controller != null)
            controller.onRemoved(sbn.getId(), mKey, sbn.getPackageName());

    }


    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        sIsConnected = false;
    }
    public void onListenerConnected() {
        super.onListenerConnected();
        // The flag is set before the refresh is queued, so the worker really queries the active
        // notifications.
        sIsConnected = true;
        onNotificationFullRefresh();
    }
    public void doRemove(String key) {
        try {
            cancelNotification(key);
        } catch (SecurityException ignored) {}
    }
    public void doRemove(String packageName, String key, int id) {
        try {
            cancelNotification(packageName, key, id);
        } catch (SecurityException ignored) {}
    }

    /**
     * Returns null for PRIORITY_MIN notifications or when any step throws. On M and later,
     * non-custom notifications get a title, body, time and icons. Other notifications get a title
     * plus RemoteViews to show as they are.
     */
    private INotificationController.Companion.NTBean shouldPostedNotification(StatusBarNotification sbn) {
        try {
            Notification n = sbn.getNotification();
            if (n.priority == Notification.PRIORITY_MIN) return null;

            String mKey;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
                mKey = sbn.getKey();
            } else {
                mKey = sbn.getTag();
            }
            groupKeys.contains(mKey);
            groupKeys.add(mKey);

            int mId = sbn.getId();
            String pkg = sbn.getPackageName();
            PendingIntent contentIntent = n.contentIntent;
            boolean clearable = sbn.isClearable();

            String appName = appName(pkg);
            long postTime = sbn.getPostTime();

            RemoteViews remoteViewSmall = getContentView(getApplicationContext(), n);

            INotificationController.Companion.NTBean mNTBean = new INotificationController.Companion.NTBean();

            mNTBean.appName = appName;
            mNTBean.postTime = postTime;
            boolean isCustom = isCustom(n);
            mNTBean.isCustom = isCustom;

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isCustom){
                Object title = n.extras.get("android.title");
                // time stays 0 unless EXTRA_SHOW_WHEN is present and true; then it is the
                // notification's when.
                long time = 0;
                if(n.extras.containsKey(Notification.EXTRA_SHOW_WHEN)){
                    if(n.extras.getBoolean(Notification.EXTRA_SHOW_WHEN, false)){
                        time = n.when;
                    }
                }
                Object content = null;
                // Big text is preferred over the short text when both extras exist.
                if(n.extras.containsKey(Notification.EXTRA_BIG_TEXT)) {
                    content = n.extras.get(Notification.EXTRA_BIG_TEXT);
                } else {
                    content = n.extras.get(Notification.EXTRA_TEXT);
                }
                mNTBean.time = time;
                mNTBean.title = title.toString();
                mNTBean.content = content.toString();

                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Icon mLargeIcon;
                    mLargeIcon = n.getLargeIcon();
                    if (mLargeIcon != null)
                        mNTBean.largeIcon = mLargeIcon.loadDrawable(getApplicationContext());

                    Icon mIcon = n.getSmallIcon();
                    if (mIcon != null)
                        mNTBean.appIcon = mIcon.loadDrawable(getApplicationContext());

                }
            } else {
                // Without EXTRA_TITLE, the app's label stands in as the title.
                if (n.extras.containsKey(Notification.EXTRA_TITLE)) {
                    mNTBean.title = n.extras.get(Notification.EXTRA_TITLE).toString();
                } else {
                    mNTBean.title = mNTBean.appName;
                }
                mNTBean.viewSmall = remoteViewSmall;
                mNTBean.hasLarge = hasBigContentView(getApplicationContext(), n);
            }
            mNTBean.packageName = pkg;
            mNTBean.cancelable = clearable;
            mNTBean.mKey = mKey;
            mNTBean.mId = mId;
            mNTBean.pIntent = contentIntent;
            // From S, a missing content intent falls back to the first action's intent, but only
            // if that intent is mutable. From Lollipop, a still missing intent falls back to the
            // app's launch intent.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (mNTBean.pIntent == null) {
                    if (n.actions != null && n.actions.length > 0) {
                        Notification.Action action = n.actions[0];
                        if (action.actionIntent != null && !action.actionIntent.isImmutable()) {
                            mNTBean.pIntent = action.actionIntent;
                        }
                    }
                }
            }
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (mNTBean.pIntent == null) mNTBean.pIntent = getMainIntent(mNTBean.packageName);
            }
            return mNTBean;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Below M always true. On M and later it is true for more than one action, for no text extras,
     * or for text that is null or blank; for example, a text of "  " trims to empty and counts as
     * custom.
     */
    private boolean isCustom(Notification n) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(n.actions != null && n.actions.length > 1) {
                return true;
            }
            if (!n.extras.containsKey(Notification.EXTRA_TEXT) && !n.extras.containsKey(Notification.EXTRA_BIG_TEXT))
                return true;

            Object contentO = null;
            if (n.extras.containsKey(Notification.EXTRA_BIG_TEXT)) {
                contentO = n.extras.get(Notification.EXTRA_BIG_TEXT);
            } else {
                contentO = n.extras.get(Notification.EXTRA_TEXT);
            }

            if (contentO == null) return true;

            return contentO.toString().trim().isEmpty();
        }
        return true;
    }

    PendingIntent getMainIntent(String pkg) {
        try {
            @SuppressLint("WrongConstant") Intent mainIntent = packageManager.getLaunchIntentForPackage(pkg);
            // The request code is elapsed realtime cast to int. From S, FLAG_IMMUTABLE is added
            // because that platform requires a mutability flag. Any exception yields null.
            return PendingIntent.getActivity(this, (int) SystemClock.elapsedRealtime(), mainIntent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT |PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
        } catch (Exception e) {
            return null;
        }
    }
    private PackageManager packageManager;
    /**
     * Returns the installed app's label, or "" when the lookup fails.
     */
    private String appName(String pakageName) {
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(pakageName, 0);
            return packageManager.getApplicationLabel(applicationInfo).toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Checks the stored bigContentView first. On N and later it rebuilds the notification's
     * builder to see whether one can be created. Any failure counts as false.
     */
    private static boolean hasBigContentView(Context context, Notification n) {
        try {
            if (n.bigContentView != null)
                return true;
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) return Notification.Builder.recoverBuilder(context, n).createBigContentView() != null;
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the stored contentView, or on N and later one rebuilt from the notification's
     * builder. It returns null when neither is possible or something throws.
     */
    private static RemoteViews getContentView(Context context, Notification n) {
        try {
            if (n.contentView != null) {
                return n.contentView;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return Notification.Builder.recoverBuilder(context, n).createContentView();

            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    public static void startService(Context context) {
        // Starting is delegated to ScreenRecieverService.checkAndStartService with this class.
        ScreenRecieverService.checkAndStartService(context, NLService.class);
    }
}
