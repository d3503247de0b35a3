package com.welrovan.smart.android.news;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image floating over a page that hides (INVISIBLE) and shows again, shrinking or growing when
 * animated. One that is GONE stays gone: show only brings back a hidden one.
 */
public class FloatingActionImage extends ImageView {

    public FloatingActionImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void show(boolean animate) {
        // A GONE view is not shown again; it stays gone.
        if (getVisibility() == GONE) return;
        // Cancelling a running hide keeps its end action from making the view invisible again
        // after this show.
        animate().cancel();
        // Only a hidden view grows from zero; a visible one grows from its current scale.
        if (animate && getVisibility() == INVISIBLE) {
            setScaleX(0);
            setScaleY(0);
        }
        setVisibility(VISIBLE);
        if (animate) {
            animate().scaleX(1).scaleY(1).setDuration(200);
        } else {
            setScaleX(1);
            setScaleY(1);
        }
    }

    public void hide(boolean animate) {
        // Only a visible view hides; a hidden or gone one is left as it is.
        if (getVisibility() != VISIBLE) return;
        animate().cancel();
        Runnable hidden = () -> {
            setVisibility(INVISIBLE);
            // Scale goes back to 1 while invisible, so a view made visible elsewhere appears at
            // full size.
            setScaleX(1);
            setScaleY(1);
        };
        if (animate) animate().scaleX(0).scaleY(0).setDuration(200).withEndAction(hidden);
        else hidden.run();
    }
}
