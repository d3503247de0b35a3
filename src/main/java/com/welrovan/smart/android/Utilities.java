/*
 * Static, stateless helpers. They draw a drawable into an app-icon-sized bitmap and mirror a
 * bitmap. They start an activity with a toast instead of a crash when the target is missing or
 * forbidden. They also check connectivity and detect an on-screen navigation bar.
 */
package com.welrovan.smart.android;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

public final class Utilities {

    public static final boolean ATLEAST_O = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;

    private Utilities() {
    }

    /** Draws the drawable into a launcher-sized icon bitmap. */
    public static Bitmap createIconBitmap(Drawable icon, Context context) {
        // The platform's app icon dimension sets the bitmap size at this density. As a side
        // effect, the drawable's bounds are changed.
        int size = context.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, size, size);
        icon.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The bitmap flipped left to right. */
    public static Bitmap mirror(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        // A horizontal scale of -1 flips the image, and createBitmap places the result in a bitmap
        // of the same size.
        matrix.preScale(-1, 1);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
    }

    public static boolean startActivitySafely(Context context, Intent intent) {
        try {
            // NEW_TASK lets a non-activity context start the intent. The caller's intent keeps
            // this flag afterwards.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            Toast.makeText(context, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Whether the display has a navigation bar below the app's area. */
    public static boolean hasSoftKeys(WindowManager windowManager) {
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics real = new DisplayMetrics(), usable = new DisplayMetrics();
        display.getRealMetrics(real);
        display.getMetrics(usable);
        // Real metrics include the navigation bar and getMetrics excludes it, so a larger real
        // width or height means a bar takes part of the screen.
        return real.widthPixels > usable.widthPixels || real.heightPixels > usable.heightPixels;
    }
}
