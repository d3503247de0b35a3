/*
 * A translucent layer whose circle grows from the middle of a given view. showRipple finds where
 * that view sits inside the layer and animates mRadius. Each animation frame calls invalidate, so
 * onDraw repaints the larger circle. When the animation ends the layer hides itself. initLayer
 * zeroes the radius so no old circle shows before the next ripple.
 */
package com.welrovan.smart.android.blur;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A layer over the home screen where a ripple spreads out from a view, then the layer hides.
 */
public class RippleLayout extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mCenterX, mCenterY, mRadius;

    public RippleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(0x66FFFFFF);
    }

    /** Clears the last ripple. */
    public void initLayer() {
        mRadius = 0;
        invalidate();
    }

    public void showRipple(View from) {
        int[] at = new int[2], own = new int[2];
        if (from != null) from.getLocationInWindow(at);
        getLocationInWindow(own);
        // The source's window position minus this layer's gives its position inside the layer, and
        // half its size moves to its middle. With no source, half of this layer's own size is
        // used.
        mCenterX = at[0] - own[0] + (from == null ? getWidth() / 2f : from.getWidth() / 2f);
        mCenterY = at[1] - own[1] + (from == null ? getHeight() / 2f : from.getHeight() / 2f);
        // The end radius is the layer's diagonal, so from any centre inside the layer the circle
        // reaches every corner. For example, a 1080×1920 layer ends near 2203 px.
        ValueAnimator anim = ValueAnimator.ofFloat(0, (float) Math.hypot(getWidth(), getHeight()));
        anim.setDuration(800);
        anim.addUpdateListener(a -> {
            mRadius = (float) a.getAnimatedValue();
            invalidate();
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Nothing in this class sets the layer visible again.
                setVisibility(GONE);
            }
        });
        anim.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A radius of 0, as initLayer sets, draws nothing.
        if (mRadius > 0) canvas.drawCircle(mCenterX, mCenterY, mRadius, mPaint);
    }
}
