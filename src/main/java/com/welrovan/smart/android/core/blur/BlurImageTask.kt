package com.welrovan.smart.android.core.blur

import android.content.Context
import android.graphics.Bitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Off the main thread, saves a newly set wallpaper to ImageUtils' wallpaper file and its blurred
 * copy to the blur file, then reports on the main thread whether both were written.
 */
object BlurImageTask {
    fun updateWallpaper(context: Context, bitmap: Bitmap, onComplete: suspend (Boolean) -> Unit) {
        // Set before the launch so callers see the blur as in progress at once. It is cleared on
        // the IO thread once both steps return, whatever they report.
        ImageUtils.isWallpaperBlurInProgress = true
        GlobalScope.launch(Dispatchers.IO) {
            // && skips the blur when the wallpaper file was not written.
            val saved = ImageUtils.saveBitmap(bitmap, File(ImageUtils.getWallpaperFilePath(context))) &&
                    ImageUtils.blurBitmap(context, bitmap, ImageUtils.getBlurFilePath(context))
            ImageUtils.isWallpaperBlurInProgress = false
            withContext(Dispatchers.Main) { onComplete(saved) }
        }
    }
}
