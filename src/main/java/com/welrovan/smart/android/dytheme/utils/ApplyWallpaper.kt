package com.welrovan.smart.android.dytheme.utils

import android.app.WallpaperManager
import android.content.Context
import android.graphics.BitmapFactory
import com.welrovan.smart.android.core.blur.ImageUtils
import java.io.File

/** Sets a downloaded wallpaper and remembers which system wallpaper id it became. */
object ApplyWallpaper {

    private fun prefs(context: Context) = context.getSharedPreferences("dy_wallpaper", Context.MODE_PRIVATE)

    /** Runs off the main thread; the blur cache is updated with the new wallpaper. */
    fun apply(context: Context, uuid: String, file: File): Boolean = try {
        val manager = WallpaperManager.getInstance(context)
        file.inputStream().use { manager.setStream(it) }
        // The id is read after setStream, so it is the system's id for the new wallpaper;
        // isCurrentWallpaper compares against it.
        prefs(context).edit().putInt(uuid, manager.getWallpaperId(WallpaperManager.FLAG_SYSTEM)).apply()
        ImageUtils.setWallpaperId(context, BitmapFactory.decodeFile(file.path))
        true
    } catch (e: Exception) {
        // Any failure, reading the file or setting it, gives false.
        e.printStackTrace()
        false
    }

    fun isCurrentWallpaper(context: Context, uuid: String, wallId: Int): Boolean =
        prefs(context).getInt(uuid, -1) == wallId
}
