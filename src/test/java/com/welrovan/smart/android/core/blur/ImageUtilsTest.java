/*
 * Checks that ImageUtils keeps the wallpaper at full size and writes a blurred copy scaled down
 * from 200 by 100 to 60 by 30, blurring the black and white halves into grey at the seam.
 */
package com.welrovan.smart.android.core.blur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.welrovan.smart.android.TestUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUtilsTest {

    @Test
    public void settingAWallpaperWritesItsBlurredCopy() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // left half black, right half white
        Bitmap wallpaper = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(wallpaper);
        canvas.drawColor(Color.WHITE);
        Paint black = new Paint();
        black.setColor(Color.BLACK);
        canvas.drawRect(0, 0, 100, 100, black);
        // The system wallpaper is set first, and ImageUtils is then given the same bitmap.
        WallpaperManager.getInstance(app).setBitmap(wallpaper);
        boolean[] done = {false};
        // A one-element array, so the callback lambda can set the flag.
        ImageUtils.setWallpaperId(app, wallpaper, () -> done[0] = true);
        // Waits up to 10 s while the main looper runs.
        TestUtil.idleUntil(() -> done[0], 10000);

        assertEquals(200, ImageUtils.getWallpaperBitmap(app).getWidth());
        Bitmap blur = ImageUtils.getBlurBitmap(app);
        assertEquals(60, blur.getWidth());
        assertEquals(30, blur.getHeight());
        // the sharp edge at the middle turns into a soft grey; the far sides keep their colour
        int edge = Color.red(blur.getPixel(30, 15));
        assertTrue("edge " + edge, edge > 80 && edge < 180);
        // Column 0 stays near black and column 59 near white.
        assertTrue(Color.red(blur.getPixel(0, 15)) < 30);
        assertTrue(Color.red(blur.getPixel(59, 15)) > 225);
    }
}
