/*
 * Caches each ComponentName's label and theme-drawn icon bitmap, so repeated loads skip the
 * package manager and the theme work. Entries last until flush or remove drops them.
 * getTitleAndIcon copies the cached values into an AppInfo. When the app has unread notifications,
 * it hands out a badged copy, so the cached bitmap never carries a badge. All cache access is
 * synchronized on the instance.
 */
package com.welrovan.smart.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import com.welrovan.smart.android.diy.ThemeHelper;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Titles and icon bitmaps of the launchable activities, by component, drawn through the current
 * theme pack; an app's unreadNum is drawn on its icon as a badge.
 */
public class IconCache {

    private static class Entry {
        CharSequence title;
        Bitmap icon;
    }

    private final Context mContext;
    private final PackageManager mPackageManager;
    private final HashMap<ComponentName, Entry> mCache = new HashMap<>();

    public IconCache(Context context) {
        mContext = context;
        mPackageManager = context.getPackageManager();
    }

    public synchronized void remove(ComponentName componentName) {
        mCache.remove(componentName);
    }

    public synchronized void remove(String packageName) {
        Iterator<ComponentName> it = mCache.keySet().iterator();
        while (it.hasNext()) {
            // Uses the iterator's own remove, so the map can shrink while it is being walked.
            if (it.next().getPackageName().equals(packageName)) it.remove();
        }
    }

    public synchronized void flush() {
        mCache.clear();
    }

    public void getTitleAndIcon(AppInfo application) {
        getTitleAndIcon(application, mPackageManager.resolveActivity(application.getIntent(), 0), null);
    }

    public synchronized void getTitleAndIcon(AppInfo application, ResolveInfo info, HashMap<Object, CharSequence> labelCache) {
        Entry entry = mCache.get(application.componentName);
        if (entry == null) {
            entry = new Entry();
            Drawable icon;
            if (info != null) {
                // A label already in the caller's labelCache, keyed by the ResolveInfo, saves a
                // loadLabel call.
                entry.title = labelCache != null && labelCache.containsKey(info) ? labelCache.get(info) : info.loadLabel(mPackageManager);
                icon = info.loadIcon(mPackageManager);
            } else {
                // With no resolved activity, the short class name, such as ".MainActivity",
                // becomes the title and the system's default activity icon becomes the picture.
                entry.title = application.componentName.getShortClassName();
                icon = mPackageManager.getDefaultActivityIcon();
            }
            entry.icon = ThemeHelper.get(mContext).getThemedIcon(application.componentName, icon,
                    mContext.getResources().getDisplayMetrics().densityDpi);
            mCache.put(application.componentName, entry);
        }
        application.title = entry.title;
        application.iconBitmap = application.unreadNum > 0 ? drawBadge(entry.icon, application.unreadNum) : entry.icon;
    }

    static Bitmap drawBadge(Bitmap icon, int number) {
        Bitmap badged = icon.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(badged);
        // The badge is a red circle in the top-right corner with a radius of one fifth of the
        // width. For example, a 100px icon gets radius 20 centred at (80, 20), with text size 24.
        float radius = badged.getWidth() / 5f;
        float cx = badged.getWidth() - radius, cy = radius;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.RED);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(radius * 1.2f);
        paint.setTextAlign(Paint.Align.CENTER);
        // Counts over 99 read "99+". Subtracting half of descent plus ascent from cy centres the
        // glyphs vertically on the circle.
        canvas.drawText(number > 99 ? "99+" : String.valueOf(number), cx, cy - (paint.descent() + paint.ascent()) / 2, paint);
        return badged;
    }
}
