/*
 * Switches between the home screen's pages by visibility: each child is one page, the current one
 * is VISIBLE and the others are GONE. Horizontal flings, seen by intercepting touches, move one
 * page at a time through snapToPage. snapToPage also tells the Launcher and any
 * WidgetContentCallbacks about the switch.
 */
package com.welrovan.smart.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The pages of the home screen, one shown at a time: the left page first, then the home page.
 * A horizontal fling moves to the next or previous page.
 */
public class Workspace extends FrameLayout {

    public interface WidgetContentCallbacks {
        void onShow(int screen);

        void onScrollProgressChanged(int screen, float progress);
    }

    public static final int LEFT_PAGE = 0;
    public static final int HOME_PAGE = 1;

    private int mCurrentPage = HOME_PAGE;
    private WidgetContentCallbacks mWidgetContentCallbacks;
    private final GestureDetector mGestureDetector;
    private View mThemeView;

    public Workspace(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Mostly vertical flings are left to the children; for example, velocity (-300,
                // 900) changes no page.
                if (Math.abs(velocityX) <= Math.abs(velocityY)) return false;
                // In a left-to-right layout, a leftward fling means next, and RTL reverses this.
                // For example, velocityX -500 moves to page + 1 in LTR and page - 1 in RTL.
                boolean next = velocityX < 0 != isLayoutRtl();
                return snapToPage(mCurrentPage + (next ? 1 : -1));
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The children exist only after inflation, so the starting page's visibility is applied
        // here.
        showPage(mCurrentPage);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mGestureDetector.onTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Claiming ACTION_DOWN keeps the rest of the gesture coming to this view; without it, the
        // detector never sees the fling.
        return mGestureDetector.onTouchEvent(ev) || ev.getActionMasked() == MotionEvent.ACTION_DOWN;
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    /** Shows the page; false when there is no such page or it already shows. */
    public boolean snapToPage(int page) {
        if (page < 0 || page >= getChildCount() || page == mCurrentPage) return false;
        int previous = mCurrentPage;
        mCurrentPage = page;
        showPage(page);
        ((Launcher) getContext()).onPageSwitched(previous, page);
        if (mWidgetContentCallbacks != null) mWidgetContentCallbacks.onShow(page);
        return true;
    }

    private void showPage(int page) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(i == page ? VISIBLE : GONE);
        }
    }

    public void setWidgetContentCallbacks(WidgetContentCallbacks callbacks) {
        mWidgetContentCallbacks = callbacks;
    }

    void setThemeView(View themeView) {
        mThemeView = themeView;
    }

    /** The home page's Themes icon. */
    public View getThemeView() {
        return mThemeView;
    }
}
