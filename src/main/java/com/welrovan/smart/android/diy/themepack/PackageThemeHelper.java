/*
 * Resolves every name as a resource in the theme package's Resources: the appfilter as an XML
 * resource, images as drawables. Bitmaps are drawn from those drawables, and typefaces come from
 * TypefaceHelper with the package's context.
 */
package com.welrovan.smart.android.diy.themepack;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.welrovan.smart.android.diy.Tool;
import com.welrovan.smart.android.utils.TypefaceHelper;

import org.xmlpull.v1.XmlPullParser;

/**
 * A theme held by an installed package (the launcher's own included): res/xml/appfilter.xml,
 * drawables by resource name and fonts by asset path. A package that is not installed (any
 * more) gives the launcher's own theme.
 */
public class PackageThemeHelper extends BaseThemeHelper {
    private final Context mPackageContext;
    private final Resources mRes;

    public PackageThemeHelper(Context context, String pkg) {
        Context packageContext = context;
        // The launcher's own package uses the given context without creating a package context.
        if (!pkg.equals(context.getPackageName())) {
            try {
                packageContext = context.createPackageContext(pkg, 0);
            } catch (PackageManager.NameNotFoundException e) {
                // If the package cannot be found, iconPack records the launcher's package and the
                // given context is kept.
                pkg = context.getPackageName();
            }
        }
        iconPack = pkg;
        mPackageContext = packageContext;
        mRes = packageContext.getResources();
    }

    private int id(String name, String type) {
        // getIdentifier returns 0 for an unknown name, and a null name also gives 0, which every
        // lookup below treats as not found.
        return name == null ? 0 : mRes.getIdentifier(name, type, mPackageContext.getPackageName());
    }

    @Override
    XmlPullParser getAppFilter() {
        int id = id("appfilter", "xml");
        // getXml gives a pull parser over the compiled XML resource.
        return id == 0 ? null : mRes.getXml(id);
    }

    @Override
    public Drawable getDrawable(String name) {
        int id = id(name, "drawable");
        return id == 0 ? null : mRes.getDrawable(id, null);
    }

    @Override
    Drawable getIconDrawable(String name, int iconDpi) {
        int id = id(name, "drawable");
        // Loads the drawable at the requested density rather than the screen's.
        return id == 0 ? null : mRes.getDrawableForDensity(id, iconDpi, null);
    }

    @Override
    public Bitmap getBitmap(String name) {
        Drawable drawable = getDrawable(name);
        // Non-bitmap drawables are drawn into a new bitmap at their own size.
        return drawable == null ? null : Tool.drawableToBitmap(drawable);
    }

    @Override
    public Typeface getTypeface(String name) {
        return TypefaceHelper.get(mPackageContext, name);
    }
}
