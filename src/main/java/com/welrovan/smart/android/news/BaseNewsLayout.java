/*
 * Abstract FrameLayout base for a news feed view. Its constructors all end in the three-argument
 * super call, and subclasses supply the lifecycle: create with an activity and listener, show now
 * or delayed, hide, destroy, and report isTaboola.
 */
package com.welrovan.smart.android.news;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public abstract class BaseNewsLayout extends FrameLayout {

    /**
     * Chains with null attrs and then a defStyleAttr of 0, so every constructor reaches the same
     * super call.
     */
    public BaseNewsLayout(Context context) {
        this(context, null);
    }

    public BaseNewsLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseNewsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public abstract void create(Activity ac,IOnNewsLayoutListener listener);
    public abstract boolean onShow(boolean showAds, Runnable callbackOnDone);
    public abstract void onShowDelayed(Runnable callbackOnDone);
    public abstract void onHide();
    public abstract void destroy();
    public abstract boolean isTaboola();


}
