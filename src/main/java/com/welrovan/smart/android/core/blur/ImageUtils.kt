/*
 * Keeps a blurred copy of the wallpaper in a "blur" folder under the app's files directory, and
 * records the system wallpaper id in the "wallpaper" shared preferences. The setWallpaperId
 * overloads store the current system wallpaper id on API 31+ and then pass the bitmap to
 * BlurImageTask.updateWallpaper with a completion callback. isMyWallpaperId compares that stored
 * id with the live one, and getBlurBitmap uses the comparison on API 33+ to reject a cached blur
 * that no longer matches. blurBitmap shrinks the bitmap, blurs it with BlurKit and writes it out
 * as a JPEG. The path helpers create the folder on first use.
 */
package com.welrovan.smart.android.core.blur

import android.app.WallpaperManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.jvm.JvmStatic

object ImageUtils {
    /**
     * Blur radius passed to BlurKit.blur.
     */
    const val BLUR_RADIO = 18
    /**
     * Factor applied to each side before blurring; for example, 1080x2400 becomes 324x720, so only
     * about 9% of the pixels are blurred.
     */
    const val SCALE = 0.3f
    private const val TAG = "ImageUtils"
    @JvmField
    var isWallpaperBlurInProgress = false

    @JvmStatic
    fun setWallpaperId(context: Context, bitmap: Bitmap?) {
        // The id is recorded only on API 31+; below that the stored value is left unchanged, and
        // isMyWallpaperId returns false anyway.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val wallpaperid =
                WallpaperManager.getInstance(context).getWallpaperId(WallpaperManager.FLAG_SYSTEM)
            Log.e(TAG, "saving=>$wallpaperid")
            // commit() writes synchronously, so the id is on disk before the wallpaper update
            // starts.
            context.getSharedPreferences("wallpaper", Context.MODE_PRIVATE).edit()
                .putInt("wallpaper_id", wallpaperid).commit()
        }
        // A null bitmap throws NullPointerException here, after the id has already been saved.
        BlurImageTask.updateWallpaper(context, bitmap!!) { }
    }

    @JvmStatic
    fun setWallpaperId(context: Context, bitmap: Bitmap?, runnable: Runnable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val wallpaperid =
                WallpaperManager.getInstance(context).getWallpaperId(WallpaperManager.FLAG_SYSTEM)
            Log.e(TAG, "saving=>$wallpaperid")
            context.getSharedPreferences("wallpaper", Context.MODE_PRIVATE).edit()
                .putInt("wallpaper_id", wallpaperid).commit()
        }
        // The completion value is dropped and the runnable is run in its place.
        BlurImageTask.updateWallpaper(context, bitmap!!) { runnable.run() }
    }

    fun setWallpaperId(
        context: Context,
        bitmap: Bitmap?,
        onComplete: suspend (Boolean) -> Unit
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val wallpaperid =
                WallpaperManager.getInstance(context).getWallpaperId(WallpaperManager.FLAG_SYSTEM)
            Log.e(TAG, "saving=>$wallpaperid")
            context.getSharedPreferences("wallpaper", Context.MODE_PRIVATE).edit()
                .putInt("wallpaper_id", wallpaperid).commit()
        }
        // The suspend callback is passed through unchanged and receives the update's Boolean
        // result.
        BlurImageTask.updateWallpaper(context, bitmap!!, onComplete)
    }

    /**
     * Returns true only when an id is stored (anything other than -1), the device is on API 31+,
     * and the ids match. For example, stored 5 and system 5 gives true; after the wallpaper
     * changes to id 6 it gives false.
     */
    fun isMyWallpaperId(context: Context): Boolean {
        val wallId = context.getSharedPreferences("wallpaper", Context.MODE_PRIVATE).getInt("wallpaper_id", -1)
        Log.e(TAG, "wallid=>$wallId")
        var same = false
        if (wallId != -1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val systemId =
                    WallpaperManager.getInstance(context).getWallpaperId(WallpaperManager.FLAG_SYSTEM)
                Log.e(TAG, "systemID=>$systemId")
                same = wallId == systemId
            }
        }
        return same
    }

    fun blurBitmap(c: Context, bitmap: Bitmap?, dstPath: String): Boolean {
        return try {
            if (bitmap == null || bitmap.isRecycled) {
                return false
            }
            // Returns false when either scaled side truncates to zero.
            val scaleBitmap = buildScaleBitmap(bitmap, SCALE) ?: return false
            // A scaled bitmap that is not mutable ends the call with false before BlurKit runs.
            if (!scaleBitmap.isMutable) {
                return false
            }
            val blurBitmap = BlurKit.blur(c, scaleBitmap, BLUR_RADIO)
            if (!blurBitmap.isRecycled) {
                // The result is taken before the blurred bitmap is recycled, so the return value
                // reflects the save.
                val ret = saveBitmap(blurBitmap, File(dstPath))
                if (!blurBitmap.isRecycled) blurBitmap.recycle()
                ret
            } else {
                false
            }
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    @JvmStatic
    fun buildScaleBitmap(bitmap: Bitmap?, scale: Float): Bitmap? {
        if (bitmap == null || bitmap.isRecycled) {
            return null
        }
        // toInt truncates; for example, a 3-pixel side times 0.3 gives 0.9, which becomes 0, so
        // null is returned.
        val width = (bitmap.width * scale).toInt()
        val height = (bitmap.height * scale).toInt()
        return if (width > 0 && height > 0) {
            // filter = false skips bilinear filtering when scaling.
            Bitmap.createScaledBitmap(bitmap, width, height, false)
        } else null
    }

    @JvmStatic
    fun getBlurBitmap(c: Context): Bitmap? {
        // The cached blur only matches while the system wallpaper is still the one we saved
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Below API 33 the saved file is returned without this id check.
            if (!isMyWallpaperId(c)) {
                return null
            }
        }
        val blurFile = File(getBlurFilePath(c))
        if (!blurFile.exists()) return null
        var blurBitmap: Bitmap? = null
        try {
            // decodeFile returns null for an unreadable file, so callers get null either way.
            blurBitmap = BitmapFactory.decodeFile(blurFile.absolutePath)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        return blurBitmap
    }

    @JvmStatic
    fun getWallpaperBitmap(c: Context): Bitmap? {
        // The path is computed twice, and each call creates the folder if it is missing.
        return if (File(getWallpaperFilePath(c)).exists()) {
            var wallpaperBitmap: Bitmap? = null
            try {
                wallpaperBitmap = BitmapFactory.decodeFile(getWallpaperFilePath(c))
            } catch (e: Exception) {
            }
            wallpaperBitmap
        } else {
            null
        }
    }

    fun getBlurFilePath(context: Context): String {
        // All four path getters share the same "blur" folder under filesDir, each with its own
        // fixed file name.
        var file = File(context.filesDir, "blur")
        if (!file.exists()) {
            file.mkdirs()
        }
        file = File(file, "blur.jpg")
        return file.absolutePath
    }

    fun getTempBlurFilepath(context: Context): String {
        var file = File(context.filesDir, "blur")
        if (!file.exists()) {
            file.mkdirs()
        }
        file = File(file, "temp_blur.jpg")
        return file.absolutePath
    }

    fun getTempWallpaperFilePath(c: Context): String {
        var file = File(c.filesDir, "blur")
        if (!file.exists()) {
            file.mkdirs()
        }
        file = File(file, "temp_current_wallpaper.jpg")
        return file.absolutePath
    }

    fun getWallpaperFilePath(c: Context): String {
        var file = File(c.filesDir, "blur")
        if (!file.exists()) {
            file.mkdirs()
        }
        file = File(file, "current_wallpaper.jpg")
        return file.absolutePath
    }

    fun removeBlurFilePath(c: Context) {
        val path = getBlurFilePath(c)
        if (path.isNotEmpty()) {
            val file = File(path)
            // Only an existing regular file is deleted; a missing file makes this a no-op.
            if (file.exists() && file.isFile) file.delete()
        }
    }

    fun removeWallpaperFilePath(c: Context) {
        val path = getWallpaperFilePath(c)
        if (path.isNotEmpty()) {
            val file = File(path)
            if (file.exists() && file.isFile) file.delete()
        }
    }

    /**
     * Returns compress's own result at maximum JPEG quality (JPEG drops alpha); any exception
     * yields false, and a failure to close the stream is only logged.
     */
    fun saveBitmap(bitmap: Bitmap, file: File): Boolean {
        Log.d(TAG, "Saving bitmap to ${file.absolutePath}")
        var fileOutputStream: FileOutputStream? = null
        return try {
            fileOutputStream = FileOutputStream(file)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)
        } catch (e: Exception) {
            e.printStackTrace()
            false
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }
}
