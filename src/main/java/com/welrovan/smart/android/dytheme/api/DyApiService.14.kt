package com.welrovan.smart.android.dytheme.api

import android.content.Context
import com.welrovan.smart.android.common.isNetworkAvailable
import com.welrovan.smart.android.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.dytheme.db.InitResult
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.dytheme.utils.convertMillisToISO8601
import com.welrovan.smart.android.dytheme.utils.toDyWallpaper
import org.json.JSONObject

object DyApiService {

    lateinit var database: DyThemesDatabase

    // Network service; null until init succeeds
    var apiService: INetworkService? = null

    // Loads a page of wallpapers changed since lastLocalTime, stores them in the database
    // and reports the active ones through onFinish.
    suspend fun getWallpapers(
        context: Context,
        page: Int,
        lastLocalTime: Long,
        onFinish: suspend (List<DyWallpaperEntity>, Int, String?) -> Unit,
        retryCount: Int = 0
    ) {

        if (!isNetworkAvailable(context)) {
            onFinish(emptyList(), 1, "Wallpapers=> No Internet connection")
            return
        }
        // Caps retries across the init, 401 and 403 paths. From retryCount 0, a successful init
        // followed by a 401 reset already reaches the limit.
        if (retryCount >= 2) {
            logMessage("Retry attempts exceeded, Please try again")
            onFinish(
                emptyList(),
                1,
                "Wallpapers=> Retry attempts exceeded, Please try again"
            )
            return
        }
        // If init does not return SUCCESS, this returns without calling onFinish.
        if (apiService == null) {
            val connectionState = init(context)
            if (connectionState != InitResult.SUCCESS) return
            getWallpapers(
                context,
                page,
                lastLocalTime,
                onFinish,
                retryCount + 1
            )
            return
        }
        try {
            val iso = convertMillisToISO8601(lastLocalTime)
            logMessage(
                "Wallpaper date:" + iso,
                true
            )
            val response = apiService!!.getRecentWallpapers(page, iso)
            // A 403 is never retried: adding 2 pushes retryCount to at least 2, so the next call
            // stops at the retry limit and reports it through onFinish.
            if (response.code() == 403) {
                getWallpapers(
                    context,
                    page,
                    lastLocalTime,
                    onFinish,
                    retryCount + 2
                )
                return
            }
            if (response.isSuccessful) {
                val wallpapersList = arrayListOf<DyWallpaperEntity>()
                // A missing body becomes "{}", so getJSONArray below throws and the catch reports
                // the error through onFinish.
                val messageBody = response.body()?.string() ?: "{}"
                val responseJson = JSONObject(messageBody)
                val total = responseJson.optInt("total")
                val responsePage = responseJson.optInt("page")
                val totalPages = responseJson.optInt("totalPages")
                val wallpapers = responseJson.getJSONArray("wallpapers")
                logMessage(
                    "wallpapers: $page code:${response.code()}=> Response: ${wallpapers.length()}"
                )
                for (index in 0 until wallpapers.length()) {
                    // Null or non-object array entries are skipped.
                    wallpapers.optJSONObject(index)?.let {
                        wallpapersList.add(
                            it.toDyWallpaper(1)
                        )
                    }
                }
                val dao = database.dyWallpapersDao()
                // Every parsed wallpaper is upserted, whatever its status. A non-negative rowId
                // replaces the id, and otherwise the entity keeps its parsed id.
                val newlyItemsInserted = wallpapersList.map {
                    val rowId = dao.upsert(it)
                    val isDownloaded = DyLocalPrefRepository.isDownloadedWallpaper(context, id = it.uuid)
                    it.downloaded = isDownloaded
                    it.liked = DyLocalPrefRepository.isLiked(context, TagType.Wallpaper, it.id)
                    if (rowId >= 0) {
                        it.copy(id = rowId.toInt())
                    } else it
                }
                // Only entries with status 1 are passed to onFinish. The others stay stored.
                val hookedItems = newlyItemsInserted.filter {
                    it.status == 1
                }.toList()
                onFinish(hookedItems, totalPages, null)
                return
            }
            logMessage("code:${response.code()}=> Response: ${response.errorBody()?.string()}")
            // Only a 401 with a successful client reset is retried. Any other failed response
            // falls through to the final unknown-error callback.
            if(response.code() == 401){
                val resetResult = resetClient(context)
                if(resetResult){
                    getWallpapers(
                        context,
                        page,
                        lastLocalTime,
                        onFinish,
                        retryCount + 1
                    )
                    return
                }
            }
        } catch (e: Exception) {
            logMessage("Error while loading getwallpapers: ${e.message}")
            onFinish(emptyList(), 1, e.message ?: "code:=> Unknown error occurred")
            return
        }
        onFinish(emptyList(), 1, "code:=> Unknown error occurred")
    }
}
