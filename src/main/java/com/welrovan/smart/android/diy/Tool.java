package com.welrovan.smart.android.diy;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;

public final class Tool {

    private Tool() {
    }

    public static int dp2px(int dp, Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /** The height of the navigation bar, 0 when the system has none. */
    public static int getNavigationHeight(Activity activity) {
        int id = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }
}
