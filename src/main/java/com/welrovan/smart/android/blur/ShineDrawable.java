/*
 * Wraps an icon and, while indeterminate, slides a second drawable over it as a band. draw paints
 * the icon, places the band by the current uptime and schedules run about 16 ms later. run
 * invalidates, which brings the next draw, so the loop lasts until setIndeterminate(false) makes
 * draw return before scheduling. Bounds, alpha and colour filter reach only the icon.
 */
package com.welrovan.smart.android.blur;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * Draws an icon; while indeterminate, a shine moves across it from left to right, again and again.
 */
public class ShineDrawable extends Drawable implements Runnable {

    /**
     * One full sweep of the band takes this many milliseconds.
     */
    private static final long PERIOD = 1500;

    private final Drawable mIcon;
    private final Drawable mShine;
    private boolean mIndeterminate;

    public ShineDrawable(Drawable icon, Drawable shine) {
        mIcon = icon;
        mShine = shine;
        Rect bounds = icon.getBounds();
        // An icon that already has bounds lends them here, so the drawable can draw without the
        // caller setting bounds. onBoundsChange passes later bounds back to the icon.
        if (!bounds.isEmpty()) setBounds(bounds);
    }

    public void setIndeterminate(boolean indeterminate) {
        mIndeterminate = indeterminate;
        // Drops a pending frame. The redraw starts a new loop only when indeterminate is true.
        unscheduleSelf(this);
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        mIcon.setBounds(bounds);
    }

    @Override
    public int getIntrinsicWidth() {
        return mIcon.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mIcon.getIntrinsicHeight();
    }

    @Override
    public void draw(Canvas canvas) {
        mIcon.draw(canvas);
        if (!mIndeterminate) return;
        Rect b = getBounds();
        int width = b.width() / 2;
        float progress = (SystemClock.uptimeMillis() % PERIOD) / (float) PERIOD;
        // The band is half the width wide and moves from fully left of the bounds up to their
        // right edge. For example, with bounds 0..100, a 50 px band and progress 0.5, left is -50
        // + 75 = 25, so the band spans 25..75.
        int left = b.left - width + (int) (progress * (b.width() + width));
        canvas.save();
        // The clip stops the band from painting outside the icon's bounds.
        canvas.clipRect(b);
        mShine.setBounds(left, b.top, left + width, b.bottom);
        mShine.draw(canvas);
        canvas.restore();
        scheduleSelf(this, SystemClock.uptimeMillis() + 16);
    }

    @Override
    public void run() {
        invalidateSelf();
    }

    @Override
    public void setAlpha(int alpha) {
        mIcon.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mIcon.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
