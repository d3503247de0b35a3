package com.welrovan.smart.android.dytheme.repository

import android.content.Context
import com.welrovan.smart.android.dytheme.db.TagType
import java.io.File

/** What the device holds of the store: downloaded themes and wallpapers, and the likes given. */
object DyLocalPrefRepository {

    private fun root(context: Context) = context.getExternalFilesDir(null) ?: context.filesDir

    fun getThemeDir(context: Context, packageName: String) = File(root(context), "dy_themes/$packageName")

    fun getWallpaperFile(context: Context, uuid: String) = File(root(context), "dy_wallpapers/$uuid.jpg")

    fun isDownloadedTheme(context: Context, packageName: String) = getThemeDir(context, packageName).isDirectory

    fun isDownloadedWallpaper(context: Context, id: String) = getWallpaperFile(context, id).isFile

    private fun likes(context: Context) = context.getSharedPreferences("dy_likes", Context.MODE_PRIVATE)

    fun isLiked(context: Context, tagType: TagType, id: Int) = likes(context).getBoolean("${tagType.name}_$id", false)

    fun setLiked(context: Context, tagType: TagType, id: Int) {
        likes(context).edit().putBoolean("${tagType.name}_$id", true).apply()
    }
}
