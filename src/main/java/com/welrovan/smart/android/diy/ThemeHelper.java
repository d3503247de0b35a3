/*
 * Hands out the shared ThemeFactory, either with or without a context, and resets the icon pack by
 * applying it with an empty completion callback.
 */
package com.welrovan.smart.android.diy;

import android.content.Context;

import com.welrovan.smart.android.diy.themepack.CustomIconUtils;
import com.welrovan.smart.android.diy.themepack.ThemeFactory;

public class ThemeHelper {

    public static ThemeFactory get() {
        return ThemeFactory.INSTANCE.get();
    }

    public static ThemeFactory get(Context context) {
        return ThemeFactory.get(context);
    }

    public static void resetToDefault(Context context) {
        CustomIconUtils.applyIconPack(context, () -> {
        });
    }

    /**
     * Called only to create or fetch the factory for this context; the returned value is
     * discarded.
     */
    public static void init(Context context) {
        get(context);
    }
}
