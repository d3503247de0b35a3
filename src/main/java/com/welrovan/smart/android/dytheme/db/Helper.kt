/*
 * Seeds the theme database from JSON bundled inside zip files in the app's assets. A private
 * suspend reader opens a zip on the IO dispatcher and returns the text of one named entry, or an
 * empty string when no entry matches. initMasterInDB calls it twice, first for theme data and then
 * for wallpaper data, and upserts each object from the categories, tags and colors arrays through
 * the matching DAO, stamping rows with TagType.Theme or TagType.Wallpaper. insertMasters starts
 * its own IO coroutine, so callers need no scope, while initMasterInDB must be called from a
 * coroutine with an already opened database.
 */
package com.welrovan.smart.android.dytheme.db

import android.content.Context
import android.util.Log

import com.welrovan.smart.android.dytheme.db.entity.DyCategoryEntity
import com.welrovan.smart.android.dytheme.db.entity.DyColorsEntity
import com.welrovan.smart.android.dytheme.db.entity.DyTagsEntity
import com.welrovan.smart.android.dytheme.utils.toCreatedTime
import com.welrovan.smart.android.dytheme.utils.toTime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

import java.io.BufferedInputStream
import java.util.zip.ZipInputStream

import kotlin.jvm.JvmStatic

object Helper {

    /**
     * Reads entries in stream order and returns the first one that is not a directory and whose
     * full name inside the archive equals targetJsonFileName exactly, so an entry stored as
     * "data/themes.json" would not match "themes.json". If assets.open cannot find the zip, it
     * throws an IOException, and initMasterInDB does not catch it because its try blocks only wrap
     * the JSON parsing.
     */
    private suspend fun readJsonFromZipAsset(
        context: Context,
        zipFileName: String,
        targetJsonFileName: String
    ): String {
        return withContext(Dispatchers.IO) {
            val assetManager = context.assets
            assetManager.open(zipFileName).use { fileInputStream ->
                ZipInputStream(BufferedInputStream(fileInputStream)).use { zipInputStream ->
                    var zipEntry = zipInputStream.nextEntry
                    while (zipEntry != null) {
                        if (!zipEntry.isDirectory && zipEntry.name == targetJsonFileName) {
                            // Reading from zipInputStream at this point yields only the current
                            // entry's bytes, decoded with Kotlin's default UTF-8 charset, and
                            // return@withContext leaves the scan with that text.
                            return@withContext zipInputStream.bufferedReader().use { it.readText() }
                        }
                        zipEntry = zipInputStream.nextEntry
                    }
                }
            }
            ""
        }
    }

    /**
     * Lets Java callers write Helper.insertMasters(context) instead of going through
     * Helper.INSTANCE.
     */
    @JvmStatic
    fun insertMasters(context: Context) {
        // Each call builds a new scope that is not tied to any lifecycle, so the method returns at
        // once and the launched work continues on the IO dispatcher.
        val coroutineScope = CoroutineScope(Dispatchers.IO)
        coroutineScope.launch {
            val dao = DyThemesDatabase.getDatabase(context).dyColorsDao()
            val latestTime = dao.getLatestTimeColors(TagType.Theme)
        }
    }

    /**
     * @param context The context to access assets.
     */
    suspend fun initMasterInDB(
        context: Context,
        db: DyThemesDatabase
    ) {
        // The theme asset is handled first, and the wallpaper asset below goes through the same
        // steps.
        val jsonContent = readJsonFromZipAsset(context, "themes.zip", "themes.json")
        // An empty string means no matching entry was found, or the entry itself was empty, and
        // both cases only produce the log in the else branch.
        if (jsonContent.isNotEmpty()) {
            // The try covers parsing and every upsert, so a malformed document or a DAO exception
            // stops the remaining theme rows, but control still reaches the wallpaper section.
            try {
                val o = JSONObject(jsonContent)
                // optJSONArray gives null when the key is missing or is not an array, and the
                // empty fallback makes its length 0, so that section is skipped.
                val tags = o.optJSONArray("tags") ?: JSONArray()
                val categories = o.optJSONArray("categories") ?: JSONArray()
                val colors = o.optJSONArray("colors") ?: JSONArray()

                // Categories, tags and colors are written in this order, each element as one
                // separate upsert call.
                if (categories.length() > 0) {
                    val dyCategoriesDao = db.dyCategoriesDao()
                    for (t in 0 until categories.length()) {
                        val category = categories.optJSONObject(t)
                        // count encodes status. For example, {"status":false,"count":12} stores
                        // -1, {"count":12} stores 12 because status defaults to true, and {}
                        // stores 0 because optInt defaults to 0.
                        dyCategoriesDao.upsert(
                            DyCategoryEntity(
                                categoryId = category.optInt("id"),
                                name = category.optString("name"),
                                imagePath = category.optString("imagePath"),
                                updatedAt = category.toTime(),
                                createdAt = category.toCreatedTime(),
                                tagType = TagType.Theme,
                                count = if (category.optBoolean("status", true)) category.optInt(
                                    "count"
                                ) else -1,
                            )
                        )
                    }
                }
                // Tags use the same count rule as categories, but they have no imagePath.
                if (tags.length() > 0) {
                    val dyTagsDao = db.dyTagsDao()
                    for (t in 0 until tags.length()) {
                        val tag = tags.optJSONObject(t)
                        dyTagsDao.upsert(
                            DyTagsEntity(
                                tagId = tag.optInt("id"),
                                name = tag.optString("name"),
                                updatedAt = tag.toTime(),
                                createdAt = tag.toCreatedTime(),
                                tagType = TagType.Theme,
                                count = if (tag.optBoolean("status", true)) tag.optInt(
                                    "count"
                                ) else -1,
                            )
                        )
                    }
                }
                // Colors add hexCode, stored as the raw string, or as an empty string when the key
                // is absent.
                if (colors.length() > 0) {
                    val dyColorsDao = db.dyColorsDao()
                    for (t in 0 until colors.length()) {
                        val color = colors.optJSONObject(t)
                        dyColorsDao.upsert(
                            DyColorsEntity(
                                colorId = color.optInt("id"),
                                name = color.optString("name"),
                                hexCode = color.optString("hexCode"),
                                updatedAt = color.toTime(),
                                createdAt = color.toCreatedTime(),
                                tagType = TagType.Theme,
                                count = if (color.optBoolean("status", true)) color.optInt(
                                    "count"
                                ) else -1,
                            )
                        )
                    }
                }

                // The logged numbers are the array lengths read from the JSON, not counts of rows
                // confirmed by the DAO.
                Log.d(
                    "initMaster: THEME",
                    "Tag:${tags.length()}: categories:${categories.length()} colors:${colors.length()}",
                )
            } catch (e: Exception) {
                // The failure is only printed, and the method carries on to the wallpaper file.
                e.printStackTrace()
            }
        } else {
            Log.d("initMaster: THEME", "Tag:File Not Found")
        }

        // The wallpaper file is read whatever the outcome of the theme section.
        val wallpaperJson = readJsonFromZipAsset(context, "wallpapers.zip", "wallpapers.json")
        if (wallpaperJson.isNotEmpty()) {
            try {
                val o = JSONObject(wallpaperJson)
                val tags = o.optJSONArray("tags") ?: JSONArray()
                val categories = o.optJSONArray("categories") ?: JSONArray()
                val colors = o.optJSONArray("colors") ?: JSONArray()

                // The mapping matches the theme section exactly except that tagType is
                // TagType.Wallpaper, which is the only field that separates rows coming from the
                // two files.
                if (categories.length() > 0) {
                    val dyCategoriesDao = db.dyCategoriesDao()
                    for (t in 0 until categories.length()) {
                        val category = categories.optJSONObject(t)
                        dyCategoriesDao.upsert(
                            DyCategoryEntity(
                                categoryId = category.optInt("id"),
                                name = category.optString("name"),
                                imagePath = category.optString("imagePath"),
                                updatedAt = category.toTime(),
                                createdAt = category.toCreatedTime(),
                                tagType = TagType.Wallpaper,
                                count = if (category.optBoolean("status", true)) category.optInt(
                                    "count"
                                ) else -1,
                            )
                        )
                    }
                }
                if (tags.length() > 0) {
                    val dyTagsDao = db.dyTagsDao()
                    for (t in 0 until tags.length()) {
                        val tag = tags.optJSONObject(t)
                        dyTagsDao.upsert(
                            DyTagsEntity(
                                tagId = tag.optInt("id"),
                                name = tag.optString("name"),
                                updatedAt = tag.toTime(),
                                createdAt = tag.toCreatedTime(),
                                tagType = TagType.Wallpaper,
                                count = if (tag.optBoolean("status", true)) tag.optInt(
                                    "count"
                                ) else -1,
                            )
                        )
                    }
                }
                if (colors.length() > 0) {
                    val dyColorsDao = db.dyColorsDao()
                    for (t in 0 until colors.length()) {
                        val color = colors.optJSONObject(t)
                        dyColorsDao.upsert(
                            DyColorsEntity(
                                colorId = color.optInt("id"),
                                name = color.optString("name"),
                                hexCode = color.optString("hexCode"),
                                updatedAt = color.toTime(),
                                createdAt = color.toCreatedTime(),
                                tagType = TagType.Wallpaper,
                                count = if (color.optBoolean("status", true)) color.optInt(
                                    "count"
                                ) else -1,
                            )
                        )
                    }
                }
                // Reports the wallpaper array lengths under a separate log tag from the theme
                // summary.
                Log.d(
                    "initMaster: Wallpaper",
                    "Tag:${tags.length()}: categories:${categories.length()} colors:${colors.length()}",
                )
            } catch (e: Exception) {
                // As in the theme section, this catch ends only the remaining wallpaper rows, and
                // the method then returns normally.
                e.printStackTrace()
            }
        } else {
            Log.d("initMaster: THEME", "Tag:File Not Found")
        }
    }

}
