/*
 * Wraps a drawable and draws it scaled about the centre of its bounds by a fixed base factor,
 * which setScale multiplies and corrects for aspect ratio; XML inflation is ignored.
 */
package com.welrovan.smart.android.utils;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.DrawableWrapper;
import android.util.AttributeSet;

import org.xmlpull.v1.XmlPullParser;

public class FixedScaleDrawable extends DrawableWrapper {

    private static final float LEGACY_ICON_SCALE = .46669F;

    private float mScaleX = LEGACY_ICON_SCALE;
    private float mScaleY = LEGACY_ICON_SCALE;

    public FixedScaleDrawable() {
        super(new ColorDrawable());
    }

    @Override
    public void draw(Canvas canvas) {
        final int saveCount = canvas.save();
        // The save and restore keep the scale from affecting later drawing on the same canvas.
        canvas.scale(mScaleX, mScaleY, getBounds().exactCenterX(), getBounds().exactCenterY());
        super.draw(canvas);
        canvas.restoreToCount(saveCount);
    }

    public void setScale(float scale) {
        float height = getIntrinsicHeight();
        float width = getIntrinsicWidth();
        // For scale 1 and an intrinsic size of 100 by 50, X becomes 0.46669 × 50/100 ≈ 0.2333
        // while Y stays 0.46669, so the longer side shrinks.
        mScaleX = mScaleY = scale * LEGACY_ICON_SCALE;
        // Non-positive intrinsic sizes, such as -1 for a drawable with none, skip the correction.
        if (width > height && height > 0) {
            mScaleX *= (height / width);
        } else if (height > width && width > 0) {
            mScaleY *= (width / height);
        }
    }

    @Override
    public void inflate(Resources r, XmlPullParser parser, AttributeSet attrs) {
        // do nothing.
    }

    @Override
    public void inflate(Resources r, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme) {
        // do nothing
    }


}
