package com.welrovan.smart.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.core.widget.NestedScrollView;

/**
 * The left page's scroll view. The game turns its scrolling off while it runs, so touches on the
 * board and its buttons never move the page.
 */
public class GameScrollView extends NestedScrollView {
    /**
     * Scrolling is on until the game turns it off.
     */
    private boolean mScrolling = true;

    public GameScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrolling(boolean scrolling) {
        mScrolling = scrolling;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While off, touches go on to the board and buttons instead of being taken for a scroll.
        return mScrolling && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While off, a touch that reaches the view itself does nothing and is not consumed.
        return mScrolling && super.onTouchEvent(ev);
    }
}
