/*
 * The read side of a theme. It gives colours and flags by key with a caller-given default,
 * drawables and bitmaps by key, a folder background, weather images by name, the lock part, game
 * colours, three typefaces and a light flag, plus clear.
 */
package com.welrovan.smart.android.diy.theme;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.welrovan.smart.android.diy.themepack.LockPack;
import com.welrovan.smart.android.snakegame.GameColor;

/**
 * What the launcher reads from the current theme.
 */
public interface ThemeInterface {
    int getColor(String key, int def);

    boolean getBoolean(String key, boolean def);

    boolean hasCustomFolder();

    Drawable loadFolderBgDrawable();

    Drawable loadDrawable(String key);

    GameColor getGameColor();

    Bitmap loadWeather(String name);

    LockPack getLock();

    boolean isLight();

    void clear();

    Bitmap loadBitmap(String key);

    Typeface getTypeface();

    Typeface getWidgetTypeface();

    Typeface getWidgetDateTypeface();
}
