package com.welrovan.smart.android.dytheme.repository

import android.content.Context
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.settings.AppSettings
import java.io.File

/** What the device holds of the store: downloaded themes and wallpapers, and the likes given. */
object DyLocalPrefRepository {

    /**
     * Wallpapers go to external app storage, falling back to internal files when that is
     * unavailable; themes always use internal files.
     */
    private fun root(context: Context) = context.getExternalFilesDir(null) ?: context.filesDir

    /** A theme is extracted into a folder of the same name inside it, where DyThemeHelper reads it. */
    fun getThemeDir(context: Context, packageName: String) = File(context.filesDir, "themes/$packageName")

    fun getWallpaperFile(context: Context, uuid: String) = File(root(context), "dy_wallpapers/$uuid.jpg")

    /**
     * A theme counts as downloaded as soon as its folder exists.
     */
    fun isDownloadedTheme(context: Context, packageName: String) = getThemeDir(context, packageName).isDirectory

    fun isDownloadedWallpaper(context: Context, uuid: String) = getWallpaperFile(context, uuid).isFile

    private fun likes(context: Context) = context.getSharedPreferences("dy_likes", Context.MODE_PRIVATE)

    /**
     * Keys join the content type name and the id, such as Theme_12, so the same id is tracked
     * separately per type.
     */
    fun isLiked(context: Context, tagType: TagType, id: Int) = likes(context).getBoolean("${tagType.name}_$id", false)

    fun setLiked(context: Context, tagType: TagType, id: Int) {
        likes(context).edit().putBoolean("${tagType.name}_$id", true).apply()
    }

    /** The applied icon pack: a downloaded theme's package is of type "dy_theme". */
    fun getIconPack(context: Context): String? = AppSettings.get(context).iconPack

    /**
     * Null when no icon pack is set.
     */
    fun getIconPackType(context: Context) = getIconPack(context)?.let { if (isDownloadedTheme(context, it)) "dy_theme" else "package" }

    /**
     * The preview sits one level deeper, at themes/<package>/<package>/preview.png; the result is
     * null when that file is absent.
     */
    fun getThemePreviewDlCover(context: Context, packageName: String) =
        File(getThemeDir(context, packageName), "$packageName/preview.png").takeIf { it.isFile }

    fun getDownloadedWallpaperFileIO(context: Context, uuid: String) = getWallpaperFile(context, uuid).takeIf { it.isFile }

    /** Pro themes unlocked by a rewarded video. */
    fun isUnlocked(context: Context, id: Int) = likes(context).getBoolean("unlocked_$id", false)

    /**
     * Unlock flags share the likes preferences under keys prefixed unlocked_.
     */
    fun setUnlocked(context: Context, id: Int) {
        likes(context).edit().putBoolean("unlocked_$id", true).apply()
    }
}
