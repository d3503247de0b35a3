/*
 * Placeholder feed that meets the BaseNewsLayout contract while doing nothing: create,
 * onShowDelayed, onHide and destroy have empty bodies, and both boolean methods answer false.
 */
package com.welrovan.smart.android.news;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

public class DummyNewsFeed extends BaseNewsLayout {
    public DummyNewsFeed(Context context) {
        super(context);
    }

    public DummyNewsFeed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DummyNewsFeed(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The listener is not stored, so no listener callbacks ever come from this class.
     */
    @Override
    public void create(Activity ac, final IOnNewsLayoutListener listener) {

    }

    /**
     * callbackOnDone is dropped without being run, as it also is in onShowDelayed.
     */
    @Override
    public boolean onShow(boolean showAds, Runnable callbackOnDone) {
        return false;
    }

    @Override
    public void onShowDelayed(Runnable callbackOnDone) {

    }

    @Override
    public void onHide() {

    }

    @Override
    public void destroy() {

    }

    @Override
    public boolean isTaboola() {
        return false;
    }
}
