/*
 * blur runs blurLine over each row of pixels into tmp, then over each column of tmp back into
 * pixels. Each call keeps a sliding window sum, so the cost does not grow with the radius.
 */
package com.welrovan.smart.android.core.blur

import android.content.Context
import android.graphics.Bitmap

/**
 * Box blur: every pixel becomes the mean of the (2*radius+1) pixels around it, across and then
 * down. Returns a new bitmap; the input is left as it is.
 */
object BlurKit {
    @JvmStatic
    fun blur(context: Context, bitmap: Bitmap, radius: Int): Bitmap {
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        val tmp = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        // A radius below 1 becomes 1, which gives a 3-pixel box.
        val r = radius.coerceAtLeast(1)
        for (y in 0 until h) blurLine(pixels, tmp, y * w, 1, w, r)
        for (x in 0 until w) blurLine(tmp, pixels, x, w, h, r)
        // A bitmap created from an array is immutable, and copy with true gives a mutable one.
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true)
    }

    /**
     * Blurs n pixels that lie step apart from start. Positions past either end repeat the end
     * pixel.
     */
    private fun blurLine(src: IntArray, dst: IntArray, start: Int, step: Int, n: Int, r: Int) {
        val sum = IntArray(4)
        fun add(c: Int, sign: Int) {
            sum[0] += sign * (c ushr 24)
            sum[1] += sign * (c shr 16 and 0xff)
            sum[2] += sign * (c shr 8 and 0xff)
            sum[3] += sign * (c and 0xff)
        }
        // This builds the window for i = 0. With r = 1 it holds src[0] twice and src[1] once.
        for (i in -r..r) add(src[start + i.coerceIn(0, n - 1) * step], 1)
        val d = 2 * r + 1
        for (i in 0 until n) {
            dst[start + i * step] =
                (sum[0] / d shl 24) or (sum[1] / d shl 16) or (sum[2] / d shl 8) or (sum[3] / d)
            // After writing pixel i, the window slides by adding pixel i+r+1 and removing pixel
            // i-r. The integer division above truncates each mean.
            add(src[start + (i + r + 1).coerceAtMost(n - 1) * step], 1)
            add(src[start + (i - r).coerceAtLeast(0) * step], -1)
        }
    }
}
