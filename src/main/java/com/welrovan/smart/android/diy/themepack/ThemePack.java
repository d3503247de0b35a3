/*
 * Holds the state of the active theme and answers the launcher's theme queries from it.
 * defaultReset and reloadIconPack choose a BaseThemeHelper, reset per-pack values, let the
 * helper's parseIconPack fill this object, then derive the lock pack, game colors, the global dark
 * flag and typefaces before marking it loaded. Most getters turn a theme key into a resource name
 * through one of the maps and ask the helper for it, giving a default or null when the key is
 * absent or no helper is set. clear drops the maps and the helper, after which shouldLoad reports
 * true again.
 */
package com.welrovan.smart.android.diy.themepack;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.welrovan.smart.android.Utilities;
import com.welrovan.smart.android.core.utils.ThemeUtils;
import com.welrovan.smart.android.core.blur.ImageUtils;
import com.welrovan.smart.android.diy.Tool;
import com.welrovan.smart.android.diy.theme.ThemeInterface;
import com.welrovan.smart.android.snakegame.GameColor;
import com.welrovan.smart.android.utils.TypefaceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThemePack implements ThemeInterface {
    private final Context mContext;
    /**
     * Cleared on every reload; clear() empties packComponents but leaves packCalendars.
     */
    final Map<ComponentName, String> packComponents = new HashMap<>();
    final Map<ComponentName, String> packCalendars = new HashMap<>();

    /**
     * Both maps go from a theme key such as "user_folder_bg" to the name passed to the helper;
     * loadBitmap and loadDrawable look keys up here.
     */
    final Map<String, String> mBitmapMap = new HashMap<>();
    final Map<String, String> mDrawablesMap = new HashMap<>();
    /**
     * Read by getColor and getBoolean, which fall back to the caller's default for absent keys.
     */
    final Map<String, Integer> mColors = new HashMap<>();
    final Map<String, Boolean> mBooleanMaps = new HashMap<>();
    private GameColor gameColor = new GameColor();
    final List<String> baseIds = new ArrayList<>();
    Drawable mask = null;
    Drawable shade = null;
    /**
     * Neutral defaults (scale 1, no offset) that resetValues restores before each parse.
     */
    Float scale = 1.0f;
    Float offsetX = 0.0f, offsetY = 0.0f;
    String font;
    String fontW;
    String fontWDate;
    /**
     * Label and widget typefaces default to Typeface.DEFAULT; the widget date typeface stays null
     * until a pack font or getWidgetDateTypeface sets it.
     */
    private Typeface typefaceLable;
    private Typeface typefaceWidget;
    private Typeface typefaceWidgetDate;
    public boolean isLight = true;
    /**
     * Starts true, so hasCustomFolder reports true until loadFolderDrawable has run.
     */
    public boolean hasCustomDrawable = true;

    private Drawable folderDrawable;

    public static String ACTION_THEME_CHANGED = "com.welrovan.smart.android.action.THEME_UPDATED";
    public static String ACTION_WIDGET_UPDATE = "com.welrovan.smart.android.action.ACTION_WIDGET_UPDATE";
    private BaseThemeHelper themeHelper;
    /**
     * Passed to the helper in getThemedIcon so it can treat the app's own pack differently.
     */
    private boolean isDefaultTheme = true;
    String wallpaperName;
    /**
     * False while reloadIconPack runs, so shouldLoad reports true until loading finishes.
     */
    private boolean loaded = false;

    public ThemePack(Context context) {
        mContext = context;
        typefaceLable = Typeface.DEFAULT;
        typefaceWidget = Typeface.DEFAULT;
        typefaceWidgetDate = null;
    }

    /**
     * Needs a helper whenever "user_folder_bg" is present; without the key the result is two zero
     * colors.
     */
    public int[] userFolderColors() {
        if (mDrawablesMap.containsKey("user_folder_bg")) {
            return themeHelper.getUserFolderColors(mDrawablesMap.get("user_folder_bg"));
        }
        return new int[]{0, 0};
    }

    public Context getContext() {
        return mContext;
    }

    public BaseThemeHelper getThemeHelper() {
        return themeHelper;
    }

    /**
     * The helper must exist before parseIconPack, and resetValues must come before it so the parse
     * fills fresh values; the lock pack, game colors and typefaces are read after the parse
     * because they depend on what it set.
     */
    synchronized ThemePack defaultReset() {
        themeHelper = new PackageThemeHelper(mContext, mContext.getPackageName());
        isDefaultTheme = true;
        resetValues();
        themeHelper.parseIconPack(this);
        lockPack = LockPack.reloadLockPack(themeHelper);
        loadGameColors();
        // Global flag other code reads; it mirrors isLight as left by the parse.
        ThemeUtils.isDark = !isLight;
        // A font is loaded only when the pack named one; otherwise the DEFAULT set by resetValues
        // remains.
        if (font != null) typefaceLable = themeHelper.getTypeface(font);
        if (fontW != null) typefaceWidget = themeHelper.getTypeface(fontW);
        if (fontWDate != null) typefaceWidgetDate = themeHelper.getTypeface(fontWDate);
        loaded = true;
        return this;
    }

    synchronized ThemePack reloadIconPack(String id, String name) {
        // Cleared first so shouldLoad reports true while the pack is half-built.
        loaded = false;
        resetValues();
        themeHelper = BaseThemeHelper.getThemeHelperInstance(mContext, id, name);
        // True only when the chosen helper's iconPack is exactly the app's own package string.
        isDefaultTheme = themeHelper.iconPack.equals("com.welrovan.smart.android");
        themeHelper.parseIconPack(this);
        lockPack = LockPack.reloadLockPack(themeHelper);
        loadGameColors();
        ThemeUtils.isDark = !isLight;
        if (font != null) typefaceLable = themeHelper.getTypeface(font);
        if (fontW != null) typefaceWidget = themeHelper.getTypeface(fontW);
        if (fontWDate != null) typefaceWidgetDate = themeHelper.getTypeface(fontWDate);
        loaded = true;
        return this;
    }


    /**
     * With no helper, the preloaded icon is only turned into a bitmap, with no theming.
     */
    protected Bitmap getThemedIcon(ComponentName component, Drawable preLoadedIcon, int iconDpi) {
        if (themeHelper == null)
            return Utilities.createIconBitmap(preLoadedIcon, mContext);
        return themeHelper.getThemedIcon(this, component, preLoadedIcon, iconDpi, isDefaultTheme);
    }

    /**
     * Only layout, font and game values are reset here; the drawable, bitmap, color and boolean
     * maps keep their entries until clear().
     */
    private void resetValues() {
        gameColor = new GameColor();
        packComponents.clear();
        packCalendars.clear();
        scale = 1.0f;
        shade = null;
        mask = null;
        baseIds.clear();
        font = null;
        fontW = null;
        fontWDate = null;
        typefaceLable = typefaceWidget = Typeface.DEFAULT;
        typefaceWidgetDate = null;
        offsetY = offsetX = 0.0f;
        // getWallpaper asks the helper for this name unless the parse replaces it.
        wallpaperName = "single_wallpaper";
    }


    /**
     * The containsKey check keeps a missing key from unboxing null; getColor("game_colorApple",
     * red) gives red when the pack has no such color.
     */
    @Override
    public int getColor(String key, int def) {
        if (mColors.containsKey(key))
            return mColors.get(key);
        return def;
    }

    @Override
    public boolean getBoolean(String key, boolean def) {
        if (mBooleanMaps.containsKey(key))
            return mBooleanMaps.get(key);
        return def;
    }

    public Drawable getFolderDrawable() {
        return folderDrawable;
    }


    /**
     * A DyThemeHelper builds the folder from the color string under "user_folder_bg"; other
     * helpers load it as a drawable. Only a GradientDrawable is kept, either itself or as the
     * first layer of a LayerDrawable; in every other case hasCustomDrawable becomes false and
     * folderDrawable keeps its earlier value.
     */
    public void loadFolderDrawable() {
        Drawable drawable = null;
        if (themeHelper instanceof DyThemeHelper) {
            String colors = mDrawablesMap.get("user_folder_bg");
            if (colors != null) {
                drawable = ((DyThemeHelper) themeHelper).drawableUserFolder(colors);
            }
        } else {
            drawable = loadDrawable("user_folder_bg");
        }

        if (drawable instanceof GradientDrawable) {
            hasCustomDrawable = true;
            folderDrawable = drawable;
        } else if (drawable instanceof LayerDrawable) {
            Drawable item = ((LayerDrawable) drawable).getDrawable(0);

            if (item instanceof GradientDrawable) {
                hasCustomDrawable = true;
                folderDrawable = item;
            } else {
                hasCustomDrawable = false;
            }

        } else
            hasCustomDrawable = false;
    }

    @Override
    public boolean hasCustomFolder() {
        return hasCustomDrawable;
    }

    public Drawable loadBoosterBg(int number) {
        return loadDrawable("booster_bg");
    }

    @Override
    public Drawable loadFolderBgDrawable() {
        if (themeHelper == null)
            return null;
        if (mDrawablesMap.containsKey("folder_bg")) {
            return themeHelper.getFolderDrawable(mDrawablesMap.get("folder_bg"));
        }
        return null;
    }

    @Override
    public Drawable loadDrawable(String key) {
        if (themeHelper == null)
            return null;
        if (mDrawablesMap.containsKey(key)) {
            return themeHelper.getDrawable(mDrawablesMap.get(key));
        }
        return null;
    }
    /**
     * Takes a helper resource name, not a theme key, and needs a helper to be set.
     */
    public Drawable getDrawable(String name) {
        return themeHelper.getDrawable(name);
    }

    @Override
    public GameColor getGameColor() {
        return gameColor;
    }

    private LockPack lockPack;

    @Override
    public Bitmap loadWeather(String name) {
        if (themeHelper == null)
            return null;
        return themeHelper.getBitmap(name);
    }

    @Override
    public LockPack getLock() {
        return lockPack;
    }

    @Override
    public boolean isLight() {
        return isLight;
    }

    @Override
    public void clear() {
        mBooleanMaps.clear();
        mColors.clear();
        mDrawablesMap.clear();
        packComponents.clear();

        mBitmapMap.clear();
        wallpaperName = null;
        mask = null;
        themeHelper = null;
    }

    /**
     * "system_theme" packs use the helper's fixed layer names; other packs map their layer keys
     * through mBitmapMap. A missing layer becomes a null entry, and any exception, such as having
     * no helper, gives an empty list.
     */
    public List<Bitmap> getWidgetLayer() {
        try {
            if (themeHelper.iconPack.equals("system_theme")) {
                return Arrays.asList(
                        themeHelper.getBitmap("clock_widget_layer_back"),
                        themeHelper.getBitmap("clock_widget_layer_middle"),
                        themeHelper.getBitmap("clock_widget_layer_top")
                );
            } else
                return Arrays.asList(
                        loadBitmap("bottom_layer"),
                        loadBitmap("middle_layer"),
                        loadBitmap("top_layer")
                );
        } catch (Exception e) {
        }

        return Collections.emptyList();
    }

    @Override
    public Bitmap loadBitmap(String key) {
        try {
            if (mBitmapMap.containsKey(key)) {
                return themeHelper.getBitmap(mBitmapMap.get(key));
            }
        } catch (Exception e) {
        }
        return null;
    }

    public Drawable getAllAppsIcon() {
        if (themeHelper == null)
            return null;
        return themeHelper.getAllAppsIcon(this);
    }


    @Override
    public Typeface getTypeface() {
        return typefaceLable;
    }

    /**
     * Each field keeps the GameColor default unless the pack defines the matching "game_" key;
     * this relies on resetValues having made a fresh GameColor and on the parse having filled
     * mColors and mBitmapMap.
     */
    private void loadGameColors() {
        gameColor.colorbgGame = getColor("game_colorbgGame", gameColor.colorbgGame);
        gameColor.colorApple = getColor("game_colorApple", gameColor.colorApple);
        gameColor.colorBorder1 = getColor("game_colorBorder1", gameColor.colorBorder1);
        gameColor.colorBorder2 = getColor("game_colorBorder2", gameColor.colorBorder2);
        gameColor.colorBooster = getColor("game_colorBooster", gameColor.colorBooster);
        gameColor.colorSnakeShield1 = getColor("game_colorSnakeShield1", gameColor.colorSnakeShield1);
        gameColor.colorSnakeShield2 = getColor("game_colorSnakeShield2", gameColor.colorSnakeShield2);
        gameColor.colorSnake1 = getColor("game_colorSnake1", gameColor.colorSnake1);
        gameColor.colorSnake2 = getColor("game_colorSnake2", gameColor.colorSnake2);
        gameColor.colorController = getColor("game_colorController", gameColor.colorController);
        gameColor.colorStatusBar = getColor("game_colorStatusBar", gameColor.colorStatusBar);

        gameColor.snakeFace = loadBitmap("game_snakeFace");
        gameColor.snakeFaceShild = loadBitmap("game_snakeFaceShild");
    }


    @Override
    public Typeface getWidgetTypeface() {
        return typefaceWidget;
    }

    @Override
    public Typeface getWidgetDateTypeface() {
        if (typefaceWidgetDate == null)
            typefaceWidgetDate = TypefaceHelper.get(mContext, "font/helveticanue.ttf");
        return typefaceWidgetDate;
    }

    public Bitmap getWallpaper() {
        if (themeHelper == null)
            return null;
        return themeHelper.getWallpaper(wallpaperName);
    }

    /**
     * The theme's own wallpaper wins; the system wallpaper is used only when the theme gives none.
     */
    public Bitmap getWallpaperForLockScreen() {
        Bitmap bitmap = getWallpaper();

        if (bitmap != null) {
            return bitmap;
        }

        return getSystemWallpaper(mContext);
    }

    public static Bitmap getSystemWallpaper(Context context) {
        try {
            WallpaperManager wallpapermanager = WallpaperManager.getInstance(context);

            // From Android 13 this branch is always taken, whatever the permission state; on
            // Android 6 to 12 it is taken only when READ_EXTERNAL_STORAGE is missing.
            if (
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ||
                            (
                                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                            &&
                                            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                                                    !=
                                                    PackageManager.PERMISSION_GRANTED
                            )
            ) {
                // Without direct wallpaper access, fall back to the cached bitmap or the built-in wallpaper
                Bitmap bitmap = ImageUtils.getWallpaperBitmap(context);
                if (bitmap != null) {
                    return bitmap;
                }

                Drawable drawable = wallpapermanager.getBuiltInDrawable();
                if (drawable == null) {
                    return null;
                }
                return Tool.drawableToBitmap(drawable);
            }

            // Reached below Android 6 or when storage permission is granted, reading the current
            // wallpaper directly.
            @SuppressLint("MissingPermission")
            Drawable drawable = wallpapermanager.getDrawable();
            if (drawable == null) {
                return null;
            }
            return Tool.drawableToBitmap(drawable);
        } catch (Exception ignored) {
        }
        return null;
    }
    

    /**
     * True before the first load, during a reload, and after clear().
     */
    public boolean shouldLoad() {
        return !loaded || themeHelper == null;
    }
}
