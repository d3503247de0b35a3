/*
 * Keeps the launchable-app list and the notification badge counts current and pushes both to the
 * Launcher. startLoader rebuilds the list from a package-manager query, and package broadcasts
 * patch it one package at a time. Notification callbacks keep a set of notification keys per
 * package, and the set's size becomes that package's badge count. Rebinds go through
 * bindAllApplications, which hands the Launcher a fresh sorted copy and clears the list's added,
 * removed and modified records.
 */
package com.welrovan.smart.android;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.HandlerThread;
import android.os.Looper;

import com.welrovan.smart.android.utils.NotificationData;
import com.welrovan.smart.android.utils.NotificationsChangedListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Loads the launchable apps into an AllAppsList, keeps it current on package broadcasts and binds
 * the result to the Launcher. Each app's icon carries the count of its active notifications.
 */
public class LauncherModel extends BroadcastReceiver implements NotificationsChangedListener {

    /**
     * One loader thread per process is started when the class loads, so getWorkerLooper has a
     * running thread to take a looper from.
     */
    private static final HandlerThread sWorkerThread = new HandlerThread("launcher-loader");

    static {
        sWorkerThread.start();
    }

    private final Launcher mLauncher;
    private final AllAppsList mBgAllAppsList;
    /** The keys of the active notifications, by package. */
    private final Map<String, Set<String>> mNotificationKeys = new HashMap<>();

    public LauncherModel(Launcher launcher, IconCache iconCache) {
        mLauncher = launcher;
        mBgAllAppsList = new AllAppsList(iconCache, new AppFilter(launcher));
    }

    public static Looper getWorkerLooper() {
        return sWorkerThread.getLooper();
    }

    public static ComponentName getComponentNameFromResolveInfo(ResolveInfo info) {
        return new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
    }

    /** The date changed: calendar icons show the day, so they are drawn again. */
    public final BroadcastReceiver mDateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The grid is rebound only when getAllCalenderApps finds at least one app; otherwise a
            // date change costs nothing.
            if (!mBgAllAppsList.getAllCalenderApps(context).isEmpty()) bindAllApplications();
        }
    };

    public static IntentFilter getPackageFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        // Package broadcasts carry a package: URI, so without this data scheme the filter matches
        // none of them.
        filter.addDataScheme("package");
        return filter;
    }

    public AllAppsList getAllAppsList() {
        return mBgAllAppsList;
    }

    public void startLoader() {
        // Clearing first means a reload after a theme change holds only what the query returns
        // now.
        mBgAllAppsList.clear();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo info : mLauncher.getPackageManager().queryIntentActivities(mainIntent, 0)) {
            mBgAllAppsList.add(new AppInfo(mLauncher.getPackageManager(), info, mLauncher.getIconCache(), null));
        }
        bindAllApplications();
    }

    private void bindAllApplications() {
        List<AppInfo> apps = new ArrayList<>(mBgAllAppsList.data);
        // Sorting by title ignores case, so "camera" comes before "Clock". A null title sorts as
        // the text "null".
        Collections.sort(apps, (a, b) -> String.valueOf(a.title).compareToIgnoreCase(String.valueOf(b.title)));
        mBgAllAppsList.added.clear();
        mBgAllAppsList.removed.clear();
        mBgAllAppsList.modified.clear();
        mLauncher.bindAllApplications(apps);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The package name is the URI's scheme-specific part, for example "com.example.app" from
        // "package:com.example.app".
        String packageName = intent.getData() == null ? null : intent.getData().getSchemeSpecificPart();
        if (packageName == null) return;
        boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
        switch (intent.getAction()) {
            case Intent.ACTION_PACKAGE_ADDED:
                // An app update sends REMOVED and then ADDED, both with EXTRA_REPLACING. The
                // removal is skipped and the addition becomes an update, so the app keeps its
                // entry.
                if (replacing) mBgAllAppsList.updatePackage(context, packageName);
                else mBgAllAppsList.addPackage(context, packageName);
                break;
            case Intent.ACTION_PACKAGE_REMOVED:
                if (!replacing) mBgAllAppsList.removePackage(packageName);
                break;
            case Intent.ACTION_PACKAGE_CHANGED:
                mBgAllAppsList.updatePackage(context, packageName);
                break;
            default:
                // Other actions return before the rebind, so they cause no redraw.
                return;
        }
        bindAllApplications();
    }

    @Override
    public void onNotificationPosted(String packageName, NotificationData data, boolean wholePackage) {
        // With wholePackage, the posted keys replace the package's key set; otherwise they are
        // added to the keys already there.
        Set<String> keys = wholePackage ? null : mNotificationKeys.get(packageName);
        if (keys == null) mNotificationKeys.put(packageName, keys = new HashSet<>());
        keys.addAll(data.getKeys());
        updateBadge(packageName);
    }

    @Override
    public void onNotificationRemoved(String packageName, NotificationData data) {
        Set<String> keys = mNotificationKeys.get(packageName);
        if (keys == null) return;
        keys.removeAll(data.getKeys());
        // Removal data that is empty clears all of the package's keys.
        if (data.isEmpty()) keys.clear();
        updateBadge(packageName);
    }

    @Override
    public void onNotificationFullRefresh(List<NotificationData> data) {
        // Packages that had keys before the refresh stay in this set, so their badges drop to 0
        // when the new data no longer lists them.
        Set<String> packages = new HashSet<>(mNotificationKeys.keySet());
        mNotificationKeys.clear();
        for (NotificationData d : data) {
            mNotificationKeys.put(d.getPackageName(), new HashSet<>(d.getKeys()));
            packages.add(d.getPackageName());
        }
        for (String packageName : packages) updateBadge(packageName);
    }

    private void updateBadge(String packageName) {
        Set<String> keys = mNotificationKeys.get(packageName);
        int count = keys == null ? 0 : keys.size();
        // A package at 0 is dropped, so the map holds only packages with active keys.
        if (count == 0) mNotificationKeys.remove(packageName);
        if (mBgAllAppsList.activeNumbersChanged(mLauncher, packageName, count) != null) {
            bindAllApplications();
        }
    }

    /** Shows or clears the badge on the home page's Settings icon. */
    public void updateSettingBadge(boolean show) {
        mLauncher.bindSettingBadge(show);
    }
}
