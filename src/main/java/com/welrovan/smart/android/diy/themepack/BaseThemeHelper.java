/*
 * getThemeHelperInstance picks the helper for a theme id. parseIconPack then reads the helper's
 * appfilter into a ThemePack's maps and fields. getThemedIcon later builds each app icon from that
 * pack. Subclasses supply only the appfilter parser and lookups of drawables, bitmaps and
 * typefaces by name, and every other method here is built on those lookups.
 */
package com.welrovan.smart.android.diy.themepack;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;

import com.welrovan.smart.android.Utilities;
import com.welrovan.smart.android.utils.IOSNormalizer;

import org.xmlpull.v1.XmlPullParser;

import java.util.Calendar;

/**
 * Reads one theme pack. Its appfilter.xml is in the icon-pack form (item, calendar, iconback,
 * iconmask, iconupon, scale) plus the launcher's own entries: drawable, bitmap, color and bool
 * (key, value), font (label, widget, date), wallpaper (value) and light (value). Subclasses say
 * where the pack's files are.
 */
public abstract class BaseThemeHelper {
    /**
     * The id this helper serves, used in the parse error log. For "system_theme" it is that id
     * rather than the package.
     */
    String iconPack;
    /**
     * Created at the first default-theme icon with that icon size and reused after.
     */
    private IOSNormalizer mNormalizer;

    /**
     * "system_theme" is the launcher's own package showing the apps' own icons; an id with an
     * extracted store theme is a DyThemeHelper; any other id is a package.
     */
    static BaseThemeHelper getThemeHelperInstance(Context context, String id, String name) {
        // PackageThemeHelper sets iconPack to the package name, so it is overwritten with the id
        // here.
        if ("system_theme".equals(id)) {
            BaseThemeHelper helper = new PackageThemeHelper(context, context.getPackageName());
            helper.iconPack = id;
            return helper;
        }
        // A theme counts as downloaded only when its extracted folder exists. Any other id goes to
        // PackageThemeHelper, which uses the launcher's own package when the id is not installed.
        if (DyThemeHelper.getThemeDir(context, id).isDirectory()) {
            return new DyThemeHelper(context, id);
        }
        return new PackageThemeHelper(context, id);
    }

    /**
     * May return null, which parseIconPack treats as a pack with no entries.
     */
    abstract XmlPullParser getAppFilter() throws Exception;

    public abstract Drawable getDrawable(String name);

    public abstract Bitmap getBitmap(String name);

    public abstract Typeface getTypeface(String name);

    /**
     * The default ignores iconDpi, and PackageThemeHelper overrides it to use that density.
     */
    Drawable getIconDrawable(String name, int iconDpi) {
        return getDrawable(name);
    }

    void parseIconPack(ThemePack pack) {
        // Set before parsing, so a pack with no light entry, or one that fails to parse, counts as
        // light.
        pack.isLight = true;
        try {
            XmlPullParser parser = getAppFilter();
            if (parser == null) return;
            // Only start tags matter. key and value are read for every tag, though only some tags
            // use them.
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type != XmlPullParser.START_TAG) continue;
                String tag = parser.getName();
                String key = parser.getAttributeValue(null, "key");
                String value = parser.getAttributeValue(null, "value");
                if (tag.equals("item") || tag.equals("calendar")) {
                    String component = parser.getAttributeValue(null, "component");
                    // Removes a "ComponentInfo{...}" wrapper so both forms parse;
                    // "ComponentInfo{com.a/com.a.Main}" becomes "com.a/com.a.Main". A value
                    // without a slash gives null and is skipped.
                    ComponentName cn = component == null ? null : ComponentName.unflattenFromString(
                            component.replace("ComponentInfo{", "").replace("}", ""));
                    if (cn == null) continue;
                    if (tag.equals("item")) pack.packComponents.put(cn, parser.getAttributeValue(null, "drawable"));
                    else pack.packCalendars.put(cn, parser.getAttributeValue(null, "prefix"));
                } else if (tag.equals("iconback")) {
                    // Takes every attribute of iconback in order, whatever its name, as candidate
                    // backs.
                    for (int i = 0; i < parser.getAttributeCount(); i++) pack.baseIds.add(parser.getAttributeValue(i));
                } else if (tag.equals("iconmask")) {
                    pack.mask = getDrawable(parser.getAttributeValue(null, "img1"));
                } else if (tag.equals("iconupon")) {
                    pack.shade = getDrawable(parser.getAttributeValue(null, "img1"));
                } else if (tag.equals("scale")) {
                    // A missing or bad number throws, and the catch is outside the loop, so the
                    // rest of the file is skipped. Entries read before it stay in the pack. A bad
                    // colour at parseColor stops parsing the same way.
                    pack.scale = Float.parseFloat(parser.getAttributeValue(null, "factor"));
                } else if (tag.equals("offset")) {
                    // The offsets are fractions of the icon size, applied when the icon is drawn.
                    pack.offsetX = Float.parseFloat(parser.getAttributeValue(null, "x"));
                    pack.offsetY = Float.parseFloat(parser.getAttributeValue(null, "y"));
                } else if (tag.equals("drawable")) {
                    pack.mDrawablesMap.put(key, value);
                } else if (tag.equals("bitmap")) {
                    pack.mBitmapMap.put(key, value);
                } else if (tag.equals("color")) {
                    pack.mColors.put(key, Color.parseColor(value));
                } else if (tag.equals("bool")) {
                    pack.mBooleanMaps.put(key, Boolean.parseBoolean(value));
                } else if (tag.equals("font")) {
                    pack.font = parser.getAttributeValue(null, "label");
                    pack.fontW = parser.getAttributeValue(null, "widget");
                    pack.fontWDate = parser.getAttributeValue(null, "date");
                } else if (tag.equals("wallpaper")) {
                    pack.wallpaperName = value;
                } else if (tag.equals("light")) {
                    // If the file has several light entries, the last one wins.
                    pack.isLight = Boolean.parseBoolean(value);
                }
            }
        } catch (Exception e) {
            Log.e("BaseThemeHelper", "cannot read the pack " + iconPack, e);
        }
    }

    /**
     * The pack's own icon for the component (for a calendar, the one for today), else the app's
     * icon: fitted to the adaptive shape by IOSNormalizer in the default theme, otherwise scaled
     * onto the pack's iconback, cut by its iconmask and covered by its iconupon.
     */
    Bitmap getThemedIcon(ThemePack pack, ComponentName component, Drawable icon, int iconDpi, boolean isDefaultTheme) {
        Context context = pack.getContext();
        // A calendar entry is checked before an item. Its name is the prefix plus today's day, so
        // "cal_" on the 7th gives "cal_7".
        String name = pack.packCalendars.containsKey(component)
                ? pack.packCalendars.get(component) + Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
                : pack.packComponents.get(component);
        Drawable packIcon = name == null ? null : getIconDrawable(name, iconDpi);
        if (packIcon != null) return Utilities.createIconBitmap(packIcon, context);
        // In a non-default theme with no back, mask or upon and scale 1, the app icon is used
        // unchanged.
        if (!isDefaultTheme && pack.baseIds.isEmpty() && pack.mask == null && pack.shade == null && pack.scale == 1f)
            return Utilities.createIconBitmap(icon, context);

        // Every composed icon is a square of the system app icon size.
        int size = context.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (isDefaultTheme) {
            if (mNormalizer == null) mNormalizer = new IOSNormalizer(context, size);
            // The normalizer writes its scale into this array, and the canvas is scaled about the
            // centre by it.
            float[] scale = new float[1];
            Drawable wrapped = mNormalizer.normalizeAndWrapToAdaptiveIcon(context, icon, true, null, scale);
            canvas.scale(scale[0], scale[0], size / 2f, size / 2f);
            wrapped.setBounds(0, 0, size, size);
            wrapped.draw(canvas);
            return bitmap;
        }
        if (!pack.baseIds.isEmpty()) {
            // The back is chosen from the component's hash, so an app keeps the same back each
            // time. With 3 backs and hash 10, index 1 is used.
            drawOn(canvas, getDrawable(pack.baseIds.get(Math.abs(component.hashCode()) % pack.baseIds.size())), size);
        }
        Paint paint = new Paint();
        // DST_OUT erases the destination wherever the mask is opaque.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        // A layer holds the icon alone so the mask cuts only the icon, not the back drawn beneath.
        canvas.saveLayer(null, null);
        int s = Math.round(size * pack.scale);
        // For example, with size 192 and scale 0.75, s is 144 and the centred left is 24. An
        // offsetX of 0.05 adds 10, so left is 34.
        int left = (size - s) / 2 + Math.round(pack.offsetX * size), top = (size - s) / 2 + Math.round(pack.offsetY * size);
        // This sets bounds on the caller's drawable.
        icon.setBounds(left, top, left + s, top + s);
        icon.draw(canvas);
        if (pack.mask != null) {
            // The mask is drawn in its own layer; restoring it composites that layer with DST_OUT
            // onto the icon layer.
            canvas.saveLayer(null, paint);
            drawOn(canvas, pack.mask, size);
            canvas.restore();
        }
        // Restoring lays the cut icon over the back, and then the upon is drawn on top of
        // everything, uncut.
        canvas.restore();
        drawOn(canvas, pack.shade, size);
        return bitmap;
    }

    private static void drawOn(Canvas canvas, Drawable drawable, int size) {
        // A missing back, mask or upon is simply not drawn.
        if (drawable == null) return;
        drawable.setBounds(0, 0, size, size);
        drawable.draw(canvas);
    }

    /** The start and end colours of the pack's user folder background. */
    int[] getUserFolderColors(String name) {
        Drawable drawable = getDrawable(name);
        // Only a GradientDrawable with a solid colour gives a colour, and then as both ends.
        // Anything else gives two zeros.
        if (drawable instanceof GradientDrawable && ((GradientDrawable) drawable).getColor() != null) {
            int color = ((GradientDrawable) drawable).getColor().getDefaultColor();
            return new int[]{color, color};
        }
        return new int[]{0, 0};
    }

    Drawable getFolderDrawable(String name) {
        return getDrawable(name);
    }

    Drawable getAllAppsIcon(ThemePack pack) {
        // The all apps icon is the pack's drawable under the key "all_apps".
        return pack.loadDrawable("all_apps");
    }

    Bitmap getWallpaper(String name) {
        return getBitmap(name);
    }
}
