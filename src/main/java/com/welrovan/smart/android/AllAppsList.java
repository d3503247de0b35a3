package com.welrovan.smart.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.welrovan.smart.android.diy.ThemeProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds the app list plus three change lists. add, removePackage and updatePackage append to
 * added, removed and modified; nothing here takes entries out of those lists except clear(), which
 * empties all four.
 */
public class AllAppsList {

    /**
     * Sets only the initial capacity of data and added; both grow past it.
     */
    public static final int DEFAULT_APPLICATIONS_NUMBER = 42;

    /** The list off all apps. */
    public ArrayList<AppInfo> data =
            new ArrayList<>(DEFAULT_APPLICATIONS_NUMBER);
    /** The list of apps that have been added. */
    public ArrayList<AppInfo> added =
            new ArrayList<>(DEFAULT_APPLICATIONS_NUMBER);
    /** The list of apps that have been removed. */
    public ArrayList<AppInfo> removed = new ArrayList<>();
    /** The list of apps that have been modified. */
    public ArrayList<AppInfo> modified = new ArrayList<>();

    private final AppFilter mAppFilter;
    private final IconCache mIconCache;

    public AllAppsList(IconCache iconCache, AppFilter appFilter) {
        mIconCache = iconCache;
        mAppFilter = appFilter;
    }

    /**
     * Adds one activity unless a filter is set and hides it, or an entry with an equal
     * componentName is already in data. An entry goes into added only when it also goes into data,
     * so repeated adds of a component already in data are recorded once.
     */
    public void add(AppInfo info) {
        // A null filter shows every app.
        if (null != mAppFilter && !mAppFilter.shouldShowApp(info.componentName)) {
            return;
        }
        if (findActivity(data, info.componentName)) {
            return;
        }
        data.add(info);
        added.add(info);
    }

    public void clear() {
        data.clear();
        added.clear();
        removed.clear();
        modified.clear();
    }

    public int size() {
        return data.size();
    }

    public AppInfo get(int index) {
        return data.get(index);
    }

    public void addPackage(Context context, String packageName) {
        final List<ResolveInfo> matches = findActivitiesForPackage(context, packageName);

        // A package with no launcher activities adds nothing.
        if (matches.isEmpty())
            return;
        for (ResolveInfo info : matches) {
            add(new AppInfo(context.getPackageManager(), info, mIconCache, null));
        }
    }

    public void removePackage(String packageName) {
        // Walks from the end so data.remove(i) only shifts entries that were already visited.
        for (int i = data.size() - 1; i >= 0; i--) {
            AppInfo info = data.get(i);
            final ComponentName component = info.intent.getComponent();
            if (packageName.equals(component.getPackageName())) {
                removed.add(info);
                data.remove(i);
            }
        }
        // The whole package is dropped from the icon cache, even when no entry in data matched.
        mIconCache.remove(packageName);
    }

    /**
     * Brings data in line with the package's current launcher activities. An empty query result
     * removes every entry of the package. Otherwise vanished activities are removed and new ones
     * are added through add(). Activities still present are refreshed and appended to modified on
     * every call, even when nothing about them changed.
     */
    public void updatePackage(Context context, String packageName) {
        final List<ResolveInfo> matches = findActivitiesForPackage(context, packageName);
        if (!matches.isEmpty()) {
            // Find disabled/removed activities and remove them from data and add them
            // to the removed list.
            for (int i = data.size() - 1; i >= 0; i--) {
                final AppInfo applicationInfo = data.get(i);
                final ComponentName component = applicationInfo.intent.getComponent();
                if (packageName.equals(component.getPackageName())) {
                    // The class name is enough here: the package was checked above, and matches
                    // come from a query restricted to this package.
                    if (!findActivity(matches, component)) {
                        removed.add(applicationInfo);
                        mIconCache.remove(component);
                        data.remove(i);
                    }
                }
            }
            // Find enabled activities and add them
            // Also updates existing activities with new labels/icons
            final int count = matches.size();
            for (int i = 0; i < count; i++) {
                final ResolveInfo info = matches.get(i);
                // Looked up by package and class from the ResolveInfo, so an activity already in
                // data is refreshed in place rather than added twice.
                AppInfo applicationInfo = findApplicationInfoLocked(
                        info.activityInfo.applicationInfo.packageName,
                        info.activityInfo.name
                );
                if (applicationInfo == null) {
                    // add() still applies the filter, so a new activity hidden by it goes into
                    // neither data nor added.
                    add(new AppInfo(context.getPackageManager(), info, mIconCache, null));
                } else {
                    // The cache entry is dropped before the title and icon are fetched again from
                    // the new ResolveInfo.
                    mIconCache.remove(applicationInfo.componentName);
                    mIconCache.getTitleAndIcon(applicationInfo, info, null);
                    modified.add(applicationInfo);
                }
            }
        } else {
            // Remove all data for this package.
            for (int i = data.size() - 1; i >= 0; i--) {
                // Unlike removePackage, icons are dropped per component, not per package.
                final AppInfo applicationInfo = data.get(i);
                final ComponentName component = applicationInfo.intent.getComponent();
                if (packageName.equals(component.getPackageName())) {
                    removed.add(applicationInfo);
                    mIconCache.remove(component);
                    data.remove(i);
                }
            }
        }
    }

    /**
     * Query the package manager for MAIN/LAUNCHER activities in the supplied package.
     */
    public static List<ResolveInfo> findActivitiesForPackage(Context context, String packageName) {

        final PackageManager packageManager = context.getPackageManager();

        final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Restricts the query to one package; findActivity(List, ...) depends on that.
        mainIntent.setPackage(packageName);

        final List<ResolveInfo> apps = packageManager.queryIntentActivities(mainIntent, 0);

        // Callers call isEmpty() on the result, so a null from the package manager becomes an
        // empty list.
        return null != apps ? apps : new ArrayList<ResolveInfo>();
    }

    /**
     * Returns whether <em>apps</em> contains <em>component</em>.
     */
    private static boolean findActivity(List<ResolveInfo> apps, ComponentName component) {

        // Only class names are compared and the package is ignored, so apps must all come from the
        // component's package.
        String className = component.getClassName();
        for (ResolveInfo info : apps) {
            final ActivityInfo activityInfo = info.activityInfo;
            if (activityInfo.name.equals(className)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses full ComponentName equality: package and class must both match.
     */
    private static boolean findActivity(ArrayList<AppInfo> apps, ComponentName component) {
        final int N = apps.size();
        for (int i = 0; i < N; i++) {
            final AppInfo info = apps.get(i);
            if (info.componentName.equals(component)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first data entry whose intent component has this package and class, or null.
     */
    private AppInfo findApplicationInfoLocked(String packageName, String className) {
        for (AppInfo info: data) {
            final ComponentName component = info.intent.getComponent();
            if (packageName.equals(component.getPackageName())
                    && className.equals(component.getClassName())) {
                return info;
            }
        }
        return null;
    }

    /**
     * Same lookup keyed by a ComponentName; comp must not be null.
     */
    public AppInfo findApplicationInfoLocked(ComponentName comp) {
        for (AppInfo info: data) {
            final ComponentName component = info.intent.getComponent();
            if (comp.getPackageName().equals(component.getPackageName())
                    && comp.getClassName().equals(component.getClassName())) {
                return info;
            }
        }
        return null;
    }
    /**
     * Sets the badge count on the data entry for this exact component, if the package manager
     * still resolves it. Returns that entry, or null when the key is null, nothing resolves, or
     * the component is not in data. number is stored as given; negative values are not clamped
     * here.
     */
    public AppInfo unreadMyNumbersChanged(Context context, ComponentName resetComponentKey, int number) {

        if (resetComponentKey == null) return null;

        Intent intent = new Intent();
        intent.setComponent(resetComponentKey);
        intent.setPackage(resetComponentKey.getPackageName());

        PackageManager pm = context.getPackageManager();

        // With the component set, the query resolves only that activity and supplies the
        // ResolveInfo used to reload its title and icon.
        List<ResolveInfo> resList = pm.queryIntentActivities(intent, 0);

        for (ResolveInfo ri : resList) {

            ComponentName key = LauncherModel.getComponentNameFromResolveInfo(ri);

            if (!resetComponentKey.getPackageName().equals(key.getPackageName())) continue;

            AppInfo infoInQuestion = findApplicationInfoLocked(resetComponentKey.getPackageName(), resetComponentKey.getClassName());

            // Stops at the first resolved activity; no other result is tried.
            if (infoInQuestion == null) return null;

            infoInQuestion.unreadNum = number;
            mIconCache.remove(infoInQuestion.componentName);
            mIconCache.getTitleAndIcon(infoInQuestion, ri, null);
            return infoInQuestion;
        }

        return null;
    }

    public List<AppInfo> getAllCalenderApps(Context context) {

        List<AppInfo> infoList = new ArrayList<>();

        List<String> pkg_list = ThemeProvider.getCalenderApps(context);
        Set<String> updated = new HashSet<>();

        // updatePackage changes data, so the loop runs over a copy; each package is updated once.
        for (AppInfo info : new ArrayList<>(this.data)) {
            // Entries without a componentName are skipped.
            if (info.componentName != null && pkg_list.contains(info.componentName.getPackageName())) {
                if (updated.add(info.componentName.getPackageName()))
                    updatePackage(context, info.componentName.getPackageName());
                infoList.add(info);
            }
        }

        return infoList;
    }

    /**
     * Sets the badge count for one component. This app's own package (the value of
     * BuildConfig.APPLICATION_ID) gets a new AppInfo that is never added to data. Other packages
     * must have the exact component among their launcher activities and an entry in data;
     * otherwise the result is null.
     */
    public AppInfo unreadNumbersChanged(Context context, ComponentName resetComponentKey, int number) {

        if (resetComponentKey == null) return null;

        if (resetComponentKey.getPackageName().equals("com.welrovan.smart.android")) {
            final AppInfo info = new AppInfo(context.getPackageManager(), resetComponentKey, mIconCache, null);
            // Not clamped on this path, unlike the path below.
            info.unreadNum = number;
            mIconCache.remove(info.componentName);

            ResolveInfo resolveInfo = null;
            // If the package lookup fails, the fallback call runs, and the call after the try also
            // runs with a null ResolveInfo.
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo packageInfo = pm.getPackageInfo(resetComponentKey.getPackageName(), 0);
                resolveInfo = pm.resolveActivity(info.getIntent(), AppInfo.initFlags(packageInfo));
            } catch (PackageManager.NameNotFoundException nnfe) {
                mIconCache.getTitleAndIcon(info);
            }

            mIconCache.getTitleAndIcon(info, resolveInfo, null);
            return info;
        }

        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(resetComponentKey.getPackageName());

        PackageManager pm = context.getPackageManager();

        List<ResolveInfo> resList = pm.queryIntentActivities(intent, 0);

        for (ResolveInfo ri : resList) {

            ComponentName key = LauncherModel.getComponentNameFromResolveInfo(ri);

            // Both package and class must match, so only the requested activity is updated.
            if (!resetComponentKey.getPackageName().equals(key.getPackageName())
                    || !resetComponentKey.getClassName().equals(key.getClassName()))
                continue;

            AppInfo infoInQuestion = findApplicationInfoLocked(resetComponentKey.getPackageName(), resetComponentKey.getClassName());

            if (infoInQuestion == null) return null;

            // Negative counts become 0; for example, -3 is stored as 0.
            if (number < 0) number = 0;

            infoInQuestion.unreadNum = number;
            mIconCache.remove(infoInQuestion.componentName);
            mIconCache.getTitleAndIcon(infoInQuestion, ri, null);
            return infoInQuestion;
        }

        return null;
    }

    /*
     * Sets the badge count on the first launcher activity of the package;
     * returns the updated app, or null if none was found.
     */
    public AppInfo activeNumbersChanged(Context context, String packageName, int number) {

        if (packageName == null) return null;

        // This app's own package never gets an active count here.
        if (packageName.equals("com.welrovan.smart.android")) return null;

        // Any exception in the query or the update ends in null.
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setPackage(packageName);

            List<ResolveInfo> lri = context.getPackageManager().queryIntentActivities(intent, 0);

            for (ResolveInfo ri : lri) {

                ComponentName key = LauncherModel.getComponentNameFromResolveInfo(ri);

                // Only the first resolved launcher activity is considered. If it is not in data
                // the result is null, even when a later activity is.
                AppInfo infoInQuestion = findApplicationInfoLocked(packageName, key.getClassName());

                if (infoInQuestion == null) return null;

                if (number < 0) number = 0;

                infoInQuestion.unreadNum = number;
                mIconCache.remove(infoInQuestion.componentName);
                mIconCache.getTitleAndIcon(infoInQuestion, ri, null);
                return infoInQuestion;
            }
        } catch (Exception e) {
        }
        return null;
    }

}
