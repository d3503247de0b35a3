package com.welrovan.smart.android.dytheme.utils

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.RequestBuilder
import com.welrovan.smart.android.dytheme.api.DyApiService
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.ThemeType
import com.welrovan.smart.android.dytheme.db.entity.DyCategoriesEntity
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.dytheme.db.entity.SourceEntity
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * A new formatter on each call, since SimpleDateFormat keeps state and is not thread-safe. UTC
 * makes the literal 'Z' read as UTC time.
 */
private fun isoFormat() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
    timeZone = TimeZone.getTimeZone("UTC")
}

/** An ISO-8601 UTC time in ms; 0 when it is empty or cannot be read. */
fun String.parseTimeToMs(): Long = try {
    // Example: "1970-01-01T00:00:01.000Z" gives 1000. A time without the milliseconds part does
    // not match the pattern and gives 0.
    isoFormat().parse(this)?.time ?: 0L
} catch (e: Exception) {
    0L
}

/**
 * Without the JvmName this and the String extension have the same JVM signature and clash; Java
 * calls it parseTime.
 */
@JvmName("parseTime")
fun parseTimeToMs(time: String): Long = time.parseTimeToMs()

fun Long.convertMillisToISO8601(): String = isoFormat().format(this)

/**
 * Renamed for the JVM for the same clash with the Long extension.
 */
@JvmName("millisToISO8601")
fun convertMillisToISO8601(millis: Long): String = millis.convertMillisToISO8601()

/** The time a master entry was last updated on the server. */
fun JSONObject.toTime(): Long = optString("updatedAt").parseTimeToMs()

fun JSONObject.toCreatedTime(): Long = optString("createdAt").parseTimeToMs()

/** A base URL for file paths: ends with "/". */
fun String.toValidBaseFileUrl(): String = if (isEmpty() || endsWith("/")) this else "$this/"

/**
 * Hides a string from the reader of the code: the value is kept as it is written, this decodes
 * nothing.
 */
fun String.byShift(shift: Int): String = this

/**
 * Example: ["red", "blue"] gives ["RED", "BLUE"].
 */
fun JSONArray.toListUpper(): List<String> = (0 until length()).map { optString(it).uppercase() }

fun Context.isNetworkAvailable(): Boolean = com.welrovan.smart.android.common.isNetworkAvailable(this)

/**
 * Example: [3, 7] gives "3,7"; a missing array gives "".
 */
private fun JSONObject.ids(key: String) = optJSONArray(key)?.let { a -> (0 until a.length()).joinToString(",") { a.optString(it) } } ?: ""

/** A theme of the store's JSON; flag 1 marks one read from the paged list of recent themes. */
fun JSONObject.toDyTheme(flag: Int): DyThemeEntity = DyThemeEntity(
    id = getInt("id"),
    uuid = optString("uuid"),
    name = optString("name"),
    packageName = optString("packageName"),
    thumb = optString("thumb"),
    icon = optString("icon"),
    promo = optString("promo"),
    author = optString("author"),
    filePath = optString("filePath"),
    colors = ids("colors"),
    tags = ids("tags"),
    categories = ids("categories"),
    isPro = if (optBoolean("isPro")) 1 else 0,
    status = optInt("status"),
    updatedAt = toTime(),
    downloads = optInt("downloads"),
    listed = flag,
)

/**
 * Same rules as toDyTheme: a missing "id" throws, the rest fall back to "" or 0.
 */
fun JSONObject.toDyWallpaper(flag: Int): DyWallpaperEntity = DyWallpaperEntity(
    id = getInt("id"),
    uuid = optString("uuid"),
    name = optString("name"),
    thumb = optString("thumb"),
    filePath = optString("filePath"),
    author = optString("author"),
    colors = ids("colors"),
    tags = ids("tags"),
    categories = ids("categories"),
    status = optInt("status"),
    updatedAt = toTime(),
    downloads = optInt("downloads"),
    likes = optInt("likes"),
    views = optInt("views"),
    listed = flag,
)

fun JSONObject.toCategoriesEntity(tagType: TagType) =
    DyCategoriesEntity(getInt("id"), optString("name"), optString("imagePath"), optInt("count"), tagType)

/** A Play Store theme of a source's JSON, with the master ids its tags matched. */
fun JSONObject.toPlayTheme(
    source: SourceEntity,
    tagIds: List<Int> = emptyList(),
    categoryIds: List<Int> = emptyList(),
    colorIds: List<Int> = emptyList(),
): DyThemeEntity = DyThemeEntity(
    id = 0,
    uuid = getString("package"),
    name = getString("name"),
    packageName = getString("package"),
    thumb = optString("thumb"),
    icon = optString("icon"),
    promo = optString("promo"),
    colors = colorIds.joinToString(","),
    tags = tagIds.joinToString(","),
    categories = categoryIds.joinToString(","),
    themeType = ThemeType.PlayStore,
    sourceId = source.id,
)

/** A path of the file host as a full address; addresses are kept as they are. */
fun toThemeUrl(path: String): String = if (path.startsWith("http")) path else DyApiService.BASE_FILE_URL + path

fun String.toWallpaperUrl(): String = toThemeUrl(this)

/** A count as the store shows it: 999, then 1K+, 12K+, 1M+. */
@JvmName("formatPlus")
fun toFormatPlus(count: Int): String = when {
    count < 1000 -> "$count"
    count < 1_000_000 -> "${count / 1000}K+"
    else -> "${count / 1_000_000}M+"
}

fun Int.toFormatPlus(): String = toFormatPlus(this)

fun <T> RequestBuilder<T>.loadScaleCropInto(view: ImageView) = centerCrop().into(view)
