package com.welrovan.smart.android.dytheme.db.entity

import com.welrovan.smart.android.dytheme.db.ThemeType
import org.json.JSONArray
import org.json.JSONObject

/**
 * A theme of the store (id is the server's) or, with id 0, a Play Store theme of a source.
 * colors, tags and categories hold comma separated master ids; listed is 1 for a theme read from
 * the paged list of recent themes.
 */
data class DyThemeEntity(
    val id: Int,
    val uuid: String,
    val name: String,
    val packageName: String,
    val thumb: String,
    val icon: String = "",
    val promo: String = "",
    val author: String = "",
    val filePath: String = "",
    val colors: String = "",
    val tags: String = "",
    val categories: String = "",
    val isPro: Int = 0,
    val status: Int = 1,
    val updatedAt: Long = 0L,
    val themeType: ThemeType = ThemeType.Dynamic,
    val sourceId: Int = 0,
    val listed: Int = 0,
    var downloads: Int = 0,
    var downloaded: Boolean = false,
    var liked: Boolean = false,
    var isInstalled: Boolean = false,
    var colorsList: List<DyColorsEntity> = emptyList(),
) {
    /**
     * downloaded, liked, isInstalled and colorsList are set after loading; the repository sets
     * downloaded from the theme folder, and isDownloaded reads that flag. As constructor
     * properties they take part in equals and are written into the stored JSON.
     */
    val isDownloaded get() = downloaded

    /** The Play Store theme in the shape of its source's JSON. */
    fun toJSon(tags: List<String>): JSONObject = JSONObject()
        .put("name", name).put("package", packageName).put("thumb", thumb)
        .put("icon", icon).put("promo", promo).put("tags", JSONArray(tags))
}
