package com.welrovan.smart.android.dytheme.api

import android.content.Context
import com.welrovan.smart.android.common.isNetworkAvailable
import com.welrovan.smart.android.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.dytheme.db.InitResult
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.dytheme.utils.toDyWallpaper
import org.json.JSONObject

object DyApiService {

    private const val MAX_RETRY_COUNT = 2

    var apiService: INetworkService? = null
    lateinit var database: DyThemesDatabase

    /**
     * Every failure path returns an empty list with 1 as the page count, so callers cannot tell an
     * error from an empty result.
     */
    suspend fun getWallpapersByAuthorName(context: Context, author: String, page: Int, retryCount:Int = 0): Pair<List<DyWallpaperEntity>, Int> {
        if (!context.isNetworkAvailable()) {
            return Pair(listOf(), 1)
        }
        // With a limit of 2, a successful init and one 401 client reset together use up the whole
        // retry budget.
        if (retryCount >= MAX_RETRY_COUNT) {
            logMessage("Retry attempts exceeded, Please try again")
            return Pair(listOf(), 1)
        }
        if (apiService == null) {
            if (init(context) == InitResult.SUCCESS) {
                return getWallpapersByAuthorName(context, author, page, retryCount +1)
            }
            return Pair(listOf(), 1)
        }
        try {
            val response = apiService!!.getWallpapersByCreator(author, page)
            if (response.code() == 403) {
                // Forbidden: the next call hits the retry limit
                return getWallpapersByAuthorName(context, author, page, retryCount +2)
            }
            if (!response.isSuccessful) {
                if (response.code() == 401) {
                    if (resetClient(context)) {
                        return getWallpapersByAuthorName(context, author, page,retryCount + 1)
                    }
                    return Pair(listOf(), 1)
                }
                logMessage("code:" + response.code() + "=> Response: " + response.errorBody()?.string())
                return Pair(listOf(), 1)
            }
            var temps = mutableListOf<DyWallpaperEntity>()
            val jsonStr = response.body()?.string() ?: "[]"

            val jsonObj = JSONObject(jsonStr)
            // A missing "totalPages" is treated as a single page.
            val totalPages:Int = jsonObj.optInt("totalPages", 1)
            // A missing "wallpapers" array throws, and the catch below turns that into an empty
            // result.
            val wallpapersElements = jsonObj.getJSONArray("wallpapers")

            (0 until wallpapersElements.length()).forEach { index ->
                wallpapersElements.optJSONObject(index)?.let { json ->
                    val themeWallpaper = json.toDyWallpaper(0)
                    temps.add(themeWallpaper)
                }
            }
            val dbWallpapers = database.dyWallpapersDao()
            val wallpapersTuples = temps.map {
                // Every parsed entry is upserted, including ones the status filter below drops; a
                // negative row id keeps the entity unchanged.
                val rowId = dbWallpapers.upsert(it).toInt()
                it.downloaded = DyLocalPrefRepository.isDownloadedWallpaper(context, it.uuid)
                it.liked = DyLocalPrefRepository.isLiked(context, TagType.Wallpaper, it.id)
                if (rowId >= 0) {
                    it.copy(rowId)
                } else it
            }.filter { it.status == 1 }
            return Pair(wallpapersTuples, totalPages)
        }
        catch (exception: Exception) {
            logMessage("Error while loading getWallpapersByAuthorName: ${exception.message}")
        }
        return Pair(listOf(), 1)
    }

}
