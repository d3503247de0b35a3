package com.welrovan.smart.android.news.tbl.model

/** A recommended item; visible is its visibility beacon, marked is set once the beacon was answered. */
data class NewsTbl(
    val data: TblItem,
    val isSponsored: Boolean,
    val newsTime: String,
    val visible: String,
    val marked: Boolean = false
)

/** An item of a recommendations placement, as the recommendations API answers it. */
data class TblItem(
    val id: String,
    val name: String,
    val branding: String?,
    val url: String,
    val origin: String,
    val created: Long,
    val thumbnail: List<Thumbnail>,
    val events: Events
)

/**
 * One image of an item; only its address is read.
 */
data class Thumbnail(val url: String)

/**
 * The address of the item's visibility beacon.
 */
data class Events(val visible: String)

/** The request's structured user agent (browsers, platform, mobile), as OpenRTB's sua. */
data class Sua(val browsers: List<Browser>, val platform: Platform, val mobile: Int)

/**
 * One browser brand of a Sua; version holds the version's parts as strings, as OpenRTB's sua does.
 */
data class Browser(val brand: String, val version: List<String>)

/**
 * The platform's brand, as in OpenRTB's sua.
 */
data class Platform(val brand: String)
