package com.welrovan.smart.android.dytheme.db.entity

/** A wallpaper of the store; id is the server's, listed is 1 when read from the paged list. */
data class DyWallpaperEntity(
    val id: Int,
    val uuid: String,
    val name: String,
    val thumb: String,
    val filePath: String = "",
    val author: String = "",
    val colors: String = "",
    val tags: String = "",
    val categories: String = "",
    val status: Int = 1,
    val updatedAt: Long = 0L,
    val listed: Int = 0,
    var downloads: Int = 0,
    var likes: Int = 0,
    var views: Int = 0,
    var downloaded: Boolean = false,
    var liked: Boolean = false,
) {
    /**
     * isDownloaded reads the mutable downloaded flag; like the other vars, that flag is also
     * written into the stored JSON.
     */
    val isDownloaded get() = downloaded
}
