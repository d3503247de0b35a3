package com.welrovan.smart.android.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.welrovan.smart.android.core.blur.BlurKit;

public class IOSStyling {

    /** A blurred copy of the bitmap; the bitmap itself is left as it is. */
    public static Bitmap blurBitmap(Context context, Bitmap bitmap, float radius) {
        // BlurKit takes a whole radius: 2.5 rounds to 3, 2.4 to 2.
        return BlurKit.blur(context, bitmap, Math.round(radius));
    }
}
