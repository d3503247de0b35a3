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

    private const val MAX_RETRY = 2
    private var apiService: INetworkService? = null
    private lateinit var database: DyThemesDatabase

    suspend fun searchWallpaperQuery(
        context: Context,
        query: String,
        page: Int = 1,
        retryCount: Int = 0
    ): Pair<List<DyWallpaperEntity>, Int> {
        if (!context.isNetworkAvailable()) {
            // Every failure path returns an empty list with one total page.
            return Pair(emptyList(), 1)
        }
        val retryInt: Int = retryCount
        if (retryInt >= MAX_RETRY) {
            logMessage("Retry attempts exceeded, Please try again")
            return Pair(emptyList(), 1)
        }
        val api = apiService
        if (api == null) {
            val initResult = init(context)
            if (initResult != InitResult.SUCCESS) {
                return Pair(emptyList(), 1)
            }
            // A successful init still counts as one attempt, so repeated init calls stop once
            // MAX_RETRY is reached.
            return searchWallpaperQuery(context, query, page, (retryInt + 1))
        }
        return try {
            val response = api.searchWallpaper(query, page)
            // A 403 pushes the retry count past the limit
            if (response.code() == 403) {
                // Starting from 0, 0 + 2 = 2 reaches MAX_RETRY, so the next call returns an empty
                // page without sending another request.
                return searchWallpaperQuery(context, query, page, (retryInt + 2))
            }
            if (response.isSuccessful) {
                val wallpaperDataList = ArrayList<DyWallpaperEntity>()
                val jsonObject = JSONObject(response.body()?.string() ?: "{}")
                val totalPages = jsonObject.optInt("totalPages", 1)

                // Unlike optInt, this throws when "wallpapers" is missing, including for a null
                // body read as "{}"; the catch turns that into an empty page.
                val wallpapersJsonArray = jsonObject.getJSONArray("wallpapers")
                for (i in 0 until wallpapersJsonArray.length()) {
                    // Null or non-object array entries are skipped rather than failing the page.
                    val wallpaperJsonObject = wallpapersJsonArray.optJSONObject(i)
                    if (wallpaperJsonObject != null) {
                        wallpaperDataList.add(wallpaperJsonObject.toDyWallpaper(0))
                    }
                }
                val wallpaperDataList1 = database.dyWallpapersDao()
                    .let { wallpaperDao ->
                        wallpaperDataList.map {
                            val insertStatus = wallpaperDao.upsert(it).toInt()
                            it.downloaded = DyLocalPrefRepository.isDownloadedWallpaper(context, it.uuid)
                            it.liked = DyLocalPrefRepository.isLiked(context, TagType.Wallpaper, it.id)
                            if (insertStatus >= 0) {
                                it.copy(status = insertStatus)
                            } else {
                                it
                            }
                        }.filter { it.status == 1 }
                    }
                Pair(wallpaperDataList1, totalPages)
            } else {
                logMessage(
                    "code:" + response.code().toString() + "=> Response: " + response.errorBody()
                        ?.string()
                )
                Pair(emptyList(), 1)
            }
        } catch (e: Exception) {
            logMessage("Error while loading searchWallpaperQuery: " + e.message)
            Pair(emptyList(), 1)
        }
    }

}
