/*
 * Robolectric tests of the theme pack: the default theme, a store theme written to disk and then
 * applied, fallbacks after clearing, widget layers, font reset and iOS-styled icon backgrounds.
 * Before each test, three static singletons are nulled by reflection, and settings and ThemeHelper
 * are started again on that test's Application, so nothing loaded by an earlier test carries over.
 * theme() writes a theme directory in the layout the loader reads: appfilter.xml, one PNG per
 * image name and a font.
 */
package com.welrovan.smart.android.diy.themepack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;

import com.welrovan.smart.android.diy.ThemeHelper;
import com.welrovan.smart.android.provider.DatabaseHandler;
import com.welrovan.smart.android.provider.ThemeSettingProvider;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.utils.IOSNormalizer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemePackTest {
    /**
     * The component that t1's appfilter item maps to the "app" image.
     */
    static final ComponentName APP = new ComponentName("com.example.app", "com.example.app.Main");
    Application app;

    /** The singletons outlive a test's Application: start them again as LauncherApplication does. */
    @Before
    public void start() throws Exception {
        // Each row holds the class, the object owning the field (null for a static field) and the
        // field name.
        for (Object[] f : new Object[][]{{AppSettings.class, null, "sInstance"},
                {DatabaseHandler.class, null, "singleton"}, {ThemeFactory.class, ThemeFactory.INSTANCE, "mTheme"}}) {
            Field field = ((Class<?>) f[0]).getDeclaredField((String) f[2]);
            field.setAccessible(true);
            field.set(f[1], null);
        }
        app = RuntimeEnvironment.getApplication();
        // Recreates the settings singleton on this Application, then initialises ThemeHelper,
        // which loads the recorded or default pack.
        AppSettings.get(app);
        ThemeHelper.init(app);
    }

    /** Writes a store theme as DyRepository extracts it: appfilter.xml, name.png images, fonts. */
    File theme(String id, String appfilter, String... images) throws Exception {
        File dir = DyThemeHelper.getThemeDir(app, id);
        // One mkdirs call creates both the theme directory and its fonts subdirectory.
        new File(dir, "fonts").mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, "appfilter.xml"))) {
            out.write(("<resources>" + appfilter + "</resources>").getBytes());
        }
        // Images come as name and colour pairs: "app", "#FF0000FF" writes app.png filled blue. An
        // odd count would throw on the last name.
        for (int i = 0; i < images.length; i += 2) {
            Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.parseColor(images[i + 1]));
            try (OutputStream out = new FileOutputStream(new File(dir, images[i] + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        // Copies a font from the app's assets to fonts/a.ttf, the path that font entries refer to.
        try (InputStream in = app.getAssets().open("font/helveticanue.ttf");
             OutputStream out = new FileOutputStream(new File(dir, "fonts/a.ttf"))) {
            in.transferTo(out);
        }
        return dir;
    }

    static int centre(Bitmap b) {
        // For the 8 by 8 theme images this is pixel (4, 4).
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    @Test
    public void defaultThemeIsLoadedAtStart() {
        ThemePack theme = ThemeHelper.get().getTheme();
        // ThemeHelper.init has already loaded the default pack.
        assertFalse(theme.shouldLoad());
        assertEquals(0xFF2E7D32, theme.getColor("booster_result_text", 0));
        assertEquals(0xFFFF5252, theme.getGameColor().colorApple);
        List<Bitmap> layers = theme.getWidgetLayer();
        assertEquals(3, layers.size());
        // The bottom widget layer's centre has alpha 0x4D, which is 77 of 255.
        assertEquals(0x4D, Color.alpha(centre(layers.get(0))));
        assertNotNull(layers.get(2));
        assertNotNull(theme.loadBoosterBg(0));
        assertNotNull(theme.getWallpaper());
        theme.loadFolderDrawable();
        // hasCustomFolder and getFolderDrawable are checked only after loadFolderDrawable has run.
        assertTrue(theme.hasCustomFolder() && theme.getFolderDrawable() instanceof GradientDrawable);
        assertSame(Typeface.DEFAULT, theme.getTypeface());
        assertNotNull(theme.getWidgetDateTypeface());

        // a plain icon is shrunk into the adaptive wrapper: white ground, shaped corners
        Bitmap icon = ThemeHelper.get().getThemedIcon(APP, new ColorDrawable(Color.RED), 0);
        assertEquals(Color.RED, centre(icon));
        // A fifth of the width in, outside the shrunk red icon, is the white ground; corner (0, 0)
        // is cut away by the shape.
        assertEquals(Color.WHITE, icon.getPixel(icon.getWidth() / 5, icon.getHeight() / 2));
        assertEquals(0, Color.alpha(icon.getPixel(0, 0)));
    }

    @Test
    public void applyingADownloadedThemeChangesIconsColoursAndFonts() throws Exception {
        // Named after today's day of month, e.g. "cal_7" on the 7th, to match the calendar entry's
        // "cal_" prefix.
        String today = "cal_" + Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // Maps APP to app.png and c/c.C to the calendar images, sets back.png as icon back with
        // scale 0.5, overrides one game colour and sets label and widget fonts.
        theme("t1", "<item component=\"ComponentInfo{com.example.app/com.example.app.Main}\" drawable=\"app\"/>"
                + "<calendar component=\"ComponentInfo{c/c.C}\" prefix=\"cal_\"/><iconback img1=\"back\"/><scale factor=\"0.5\"/>"
                + "<color key=\"game_colorApple\" value=\"#FF00FF00\"/><font label=\"fonts/a.ttf\" widget=\"fonts/a.ttf\"/>",
                "app", "#FF0000FF", today, "#FFFFFF00", "back", "#FF00FFFF");
        AtomicInteger events = new AtomicInteger();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.incrementAndGet();
            }
        }, new IntentFilter(ThemePack.ACTION_THEME_CHANGED), Context.RECEIVER_NOT_EXPORTED);

        // Two events are expected: the ACTION_THEME_CHANGED broadcast and this callback, each
        // counted once.
        CustomIconUtils.applyIconPack(app, "t1", "Theme 1", events::incrementAndGet);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, events.get());

        ThemePack theme = ThemeHelper.get().getTheme();
        assertEquals(0xFF00FF00, theme.getGameColor().colorApple);
        // t1 does not set this colour, so the fallback 5 comes back instead of the default theme's
        // value.
        assertEquals(5, theme.getColor("booster_result_text", 5));
        assertNotSame(Typeface.DEFAULT, theme.getTypeface());
        assertNotSame(Typeface.DEFAULT, theme.getWidgetTypeface());
        assertEquals(Color.BLUE, centre(ThemeHelper.get().getThemedIcon(APP, new ColorDrawable(Color.RED), 0)));
        assertEquals(Color.YELLOW, centre(ThemeHelper.get().getThemedIcon(new ComponentName("c", "c.C"), new ColorDrawable(Color.RED), 0)));
        // An unmapped component gets the cyan back image at its corner and the red drawable,
        // scaled, at its centre.
        Bitmap other = ThemeHelper.get().getThemedIcon(new ComponentName("b", "b.B"), new ColorDrawable(Color.RED), 0);
        assertEquals(Color.CYAN, other.getPixel(0, 0));
        assertEquals(Color.RED, centre(other));

        assertEquals("t1", AppSettings.get().getIconPack());
        // The applied pack's id is also in the first column of the theme provider's first row.
        try (Cursor c = app.getContentResolver().query(ThemeSettingProvider.URI_THEMES, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("t1", c.getString(0));
        }
        // the next start loads the recorded pack
        start();
        assertEquals(0xFF00FF00, ThemeHelper.get().getTheme().getGameColor().colorApple);
    }

    @Test
    public void missingKeysFallBackAndClearDropsThePack() {
        ThemePack theme = ThemeHelper.get().getTheme();
        assertEquals(42, theme.getColor("no_such_colour", 42));
        assertTrue(theme.getBoolean("no_such_flag", true));
        assertNull(theme.loadDrawable("no_such_drawable"));
        assertNull(theme.loadBitmap("no_such_bitmap"));

        // After clear(), shouldLoad is true again and every lookup falls back.
        theme.clear();
        assertTrue(theme.shouldLoad());
        assertEquals(1, theme.getColor("booster_result_text", 1));
        assertNull(theme.loadDrawable("booster_bg"));
        assertNull(theme.getWallpaper());
        assertTrue(theme.getWidgetLayer().isEmpty());
        // A new ThemePack starts unloaded until a pack is reloaded into it.
        assertTrue(new ThemePack(app).shouldLoad());
    }

    @Test
    public void widgetLayersBySystemNamesOrByMappedKeys() throws Exception {
        // reloadIconPack returns the pack itself, so the call chains.
        ThemePack theme = new ThemePack(app).reloadIconPack("system_theme", null);
        assertEquals(0x4D, Color.alpha(centre(theme.getWidgetLayer().get(0))));

        // bottom_layer and middle_layer map to b.png and m.png; no top layer is given, so entry 2
        // is null.
        theme("t2", "<bitmap key=\"bottom_layer\" value=\"b\"/><bitmap key=\"middle_layer\" value=\"m\"/>",
                "b", "#FF112233", "m", "#FF445566");
        // Cleared before reloading, so only t2's layers remain.
        theme.clear();
        List<Bitmap> layers = theme.reloadIconPack("t2", null).getWidgetLayer();
        assertEquals(0xFF112233, centre(layers.get(0)));
        assertEquals(0xFF445566, centre(layers.get(1)));
        assertNull(layers.get(2));
    }

    @Test
    public void reloadResetsTheFontsOfTheLastPack() throws Exception {
        // Pack "a" sets all three fonts; pack "b" sets none.
        theme("a", "<font label=\"fonts/a.ttf\" widget=\"fonts/a.ttf\" date=\"fonts/a.ttf\"/>");
        theme("b", "");
        ThemePack theme = new ThemePack(app).reloadIconPack("a", null);
        Typeface a = theme.getWidgetTypeface();
        assertNotSame(Typeface.DEFAULT, a);
        Typeface date = theme.getWidgetDateTypeface();
        assertNotNull(date);

        // Reloading "b" into the same object must drop a's fonts, not keep them.
        theme.reloadIconPack("b", null);
        assertSame(Typeface.DEFAULT, theme.getWidgetTypeface());
        assertSame(Typeface.DEFAULT, theme.getTypeface());
        assertNotSame(date, theme.getWidgetDateTypeface());
    }

    @Test
    public void iosStyledIconsHaveTheirBackgroundAtEachSize() {
        // A first icon at 20 px comes before the 100 px one, so the check covers an icon made
        // after a different size.
        IOSNormalizer.adaptiveIconToIosStyledBitmap(app, new ColorDrawable(Color.TRANSPARENT), 20);
        Bitmap icon = IOSNormalizer.adaptiveIconToIosStyledBitmap(app, new ColorDrawable(Color.TRANSPARENT), 100);
        // inside the squircle, below the sheen: only the background covers it
        assertTrue(Color.alpha(icon.getPixel(70, 70)) > 0);
    }
}
