package com.welrovan.smart.android.dytheme.api

import android.content.Context
import com.welrovan.smart.android.common.isNetworkAvailable
import com.welrovan.smart.android.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.dytheme.db.InitResult
import com.welrovan.smart.android.dytheme.db.QueryType
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.dytheme.utils.toDyWallpaper
import org.json.JSONObject

object DyApiService {

    private var apiService: INetworkService? = null

    private lateinit var database: DyThemesDatabase

    // Loads a page of wallpapers for a category, color or tag, stores them and updates the
    // matching count. Returns the entries with status 1 and the total page count.
    suspend fun getWallpapersByTypeId(
        context: Context,
        type: QueryType,
        id: Int,
        page: Int,
        retry: Int
    ): Pair<List<DyWallpaperEntity>, Int> {
        if (!context.isNetworkAvailable()) {
            return Pair(emptyList(), 1)
        }
        if (retry >= 2) {
            logMessage("Retry attempts exceeded, Please try again")
            return Pair(emptyList(), 1)
        }
        if (apiService == null) {
            if (init(context) != InitResult.SUCCESS) {
                return Pair(emptyList(), 1)
            }
            // After a successful init this recurses once with retry + 1. The retry check above
            // caps it there.
            return getWallpapersByTypeId(context, type, id, page, retry + 1)
        }
        var dwPages = 1
        try {
            val response = when (type) {
                QueryType.CATEGORY -> apiService!!.getWallpapersByCategoryId(id, page)
                QueryType.COLOR -> apiService!!.getWallpapersByColorId(id, page)
                else -> apiService!!.getWallpapersByTagId(id, page)
            }

            if (response.code() == 403) {
                // Adding 2 makes the next call stop at the retry limit, so a 403 ends with an
                // empty list and no second request.
                return getWallpapersByTypeId(context, type, id, page, retry + 2)
            }
            if (!response.isSuccessful) {
                logMessage("code:${response.code()}=> Response: ${response.errorBody()?.string()}")
                return Pair(emptyList(), dwPages)
            }

            val list: MutableList<DyWallpaperEntity> = mutableListOf()
            // A missing body parses as an empty object, so the "wallpapers" lookup below throws
            // and the catch returns an empty page.
            val responseString = response.body()?.string() ?: "{}"
            val jsonResponse = JSONObject(responseString)
            // A missing "totalPages" is read as a single page.
            dwPages = jsonResponse.optInt("totalPages", 1)
            val wallpapersArray = jsonResponse.getJSONArray("wallpapers")
            for (i in 0 until wallpapersArray.length()) {
                val item = wallpapersArray.optJSONObject(i) ?: continue
                val wallpaper = item.toDyWallpaper(0)
                list.add(wallpaper)
            }
            when (type) {
                QueryType.CATEGORY -> {
                    // The stored count is this page's size, taken before the status filter.
                    database.dyCategoriesDao().updateCategoryCount(
                        id,
                        list.size,
                        TagType.Wallpaper
                    )
                }

                QueryType.COLOR -> {
                    database.dyColorsDao().updateCount(
                        id,
                        list.size,
                        TagType.Wallpaper
                    )
                }


                else -> {
                    database.dyTagsDao().updateCount(
                        id,
                        list.size,
                        TagType.Wallpaper
                    )
                }
            }
            val newWallpapers = mutableListOf<DyWallpaperEntity>()

            database.dyWallpapersDao().let { database ->
                for (item in list) {
                    val newId = database.upsert(item).toInt()
                    val downloaded = DyLocalPrefRepository.isDownloadedWallpaper(context, item.uuid)
                    item.isDownloaded = downloaded
                    item.isLiked = DyLocalPrefRepository.isLiked(context, TagType.Wallpaper, item.id)
                    // A negative upsert result keeps the entity's own id. Otherwise the returned
                    // row id replaces it.
                    if (newId >= 0) {
                        newWallpapers.add(item.copy(id = newId))
                    } else {
                        newWallpapers.add(item)
                    }
                }
            }
            // Every parsed entry is stored, but only those with status 1 are returned.
            return Pair(newWallpapers.filter { it.status == 1 }.toList(), dwPages)
        } catch (exce: Exception) {
            logMessage("Error while loading getWallpapersByTypeId: ${exce.message}")
        }
        // Reached only when an exception was caught above.
        return Pair(emptyList(), 1)
    }

}
