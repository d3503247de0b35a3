/*
 * Sums a Region's pixel area by walking the rectangles it is made of and adding each one's width
 * times height.
 */
package com.welrovan.smart.android.utils;

import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.RegionIterator;

public class GraphicsUtils {

    /** The number of pixels the region covers. */
    public static int getArea(Region r) {
        RegionIterator itr = new RegionIterator(r);
        int area = 0;
        Rect tempRect = new Rect();
        while (itr.next(tempRect)) {
            area += tempRect.width() * tempRect.height();
        }
        // An empty region yields no rectangles, so its area is 0.
        return area;
    }
}
