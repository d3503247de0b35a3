/*
 * getThemeHelperInstance builds this helper when the theme's folder exists. Every lookup resolves
 * a name to a file inside mDir. The appfilter is read whole into memory and parsed by
 * parseIconPack. User folder colours come from a colour pair rather than from a drawable.
 */
package com.welrovan.smart.android.diy.themepack;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * A theme the theme store downloaded: appfilter.xml, images as name.png and fonts under the
 * paths appfilter.xml gives, all in getThemeDir. Its user_folder_bg is a pair of colours
 * ("#AARRGGBB,#AARRGGBB").
 */
public class DyThemeHelper extends BaseThemeHelper {
    private final Context mContext;
    private final File mDir;

    /**
     * The folder is not checked here, because getThemeHelperInstance checks it before building
     * this helper.
     */
    DyThemeHelper(Context context, String id) {
        iconPack = id;
        mContext = context;
        mDir = getThemeDir(context, id);
    }

    /**
     * The store keeps a theme's download at filesDir/themes/id; DyRepository.download extracts the
     * zip into a folder of the same name inside it.
     */
    static File getThemeDir(Context context, String id) {
        return new File(new File(new File(context.getFilesDir(), "themes"), id), id);
    }

    @Override
    XmlPullParser getAppFilter() throws Exception {
        File file = new File(mDir, "appfilter.xml");
        // The whole file is read before parsing, so the file stream is closed before the parser
        // runs. A missing file throws, and parseIconPack catches and logs it.
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the parser take the encoding from the XML itself.
        parser.setInput(new ByteArrayInputStream(data), null);
        return parser;
    }

    @Override
    public Bitmap getBitmap(String name) {
        // The name "folder" maps to mDir/folder.png. decodeFile gives null for a missing or
        // unreadable file.
        return name == null ? null : BitmapFactory.decodeFile(new File(mDir, name + ".png").getPath());
    }

    @Override
    public Drawable getDrawable(String name) {
        Bitmap bitmap = getBitmap(name);
        return bitmap == null ? null : new BitmapDrawable(mContext.getResources(), bitmap);
    }

    @Override
    public Typeface getTypeface(String name) {
        File file = new File(mDir, name);
        try {
            // A font file that Typeface cannot load gives null instead of an exception.
            return file.isFile() ? Typeface.createFromFile(file) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    int[] getUserFolderColors(String colors) {
        // Takes the first and last colour and trims spaces. "#FF112233, #FF445566" gives both
        // colours, and a single colour is used for both ends.
        String[] parts = colors.split(",");
        return new int[]{Color.parseColor(parts[0].trim()), Color.parseColor(parts[parts.length - 1].trim())};
    }

    Drawable drawableUserFolder(String colors) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, getUserFolderColors(colors));
        // Corners of 16 dp, turned into pixels by the screen density.
        drawable.setCornerRadius(mContext.getResources().getDisplayMetrics().density * 16);
        return drawable;
    }
}
