// Stands in for Google Mobile Ads AdSize: adaptive banner sizes worked out from the screen, in dp.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public class AdSize {
    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        DisplayMetrics m = context.getResources().getDisplayMetrics();
        int screenHeight = (int) (m.heightPixels / m.density);
        return new AdSize(width, Math.max(50, Math.min(90, Math.round(screenHeight * 0.15f))));
    }

    public static AdSize getPortraitInlineAdaptiveBannerAdSize(Context context, int width) {
        DisplayMetrics m = context.getResources().getDisplayMetrics();
        return new AdSize(width, (int) (Math.max(m.widthPixels, m.heightPixels) / m.density));
    }

    @Override
    public String toString() {
        return width + "x" + height + "_as";
    }
}
