/*
 * A round button whose oval background starts white and takes any color from setColor. The
 * no-argument show and hide always animate, so they keep FloatingActionImage's rule that a GONE
 * button never comes back.
 */
package com.welrovan.smart.android.news;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

/** The round button at a page's corner that switches between the game and the news. */
public class FloatingActionButton extends FloatingActionImage {
    private final GradientDrawable mBackground = new GradientDrawable();

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBackground.setShape(GradientDrawable.OVAL);
        mBackground.setColor(Color.WHITE);
        setBackground(mBackground);
        // The icon keeps its own size, centered in the oval.
        setScaleType(ScaleType.CENTER);
    }

    public void setColor(int color) {
        mBackground.setColor(color);
    }

    public void show() {
        show(true);
    }

    public void hide() {
        hide(true);
    }
}
