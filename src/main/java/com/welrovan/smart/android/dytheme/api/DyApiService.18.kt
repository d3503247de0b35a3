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

    private lateinit var database: DyThemesDatabase
    private var apiService: INetworkService? = null

    suspend fun loadWallpaper(
        context: Context,
        id: String, source: String,
        onFinish: suspend (error: String?) -> Unit,
        retryCount: Int
    ): DyWallpaperEntity? {

        if (!context.isNetworkAvailable()) {
            onFinish("Theme $id=> No Internet connection")
            return null
        }

        // Each retry adds to retryCount, so this caps how many times the method calls itself.
        if (retryCount >= 2) {
            logMessage("Retry attempts exceeded, Please try again")
            onFinish("Theme  $id=> Retry attempts exceeded, Please try again")
            return null
        }

        if (apiService == null) {
            val initResult = init(context)
            if (initResult == InitResult.SUCCESS) {
                // A successful init counts as one attempt before the request is made.
                return loadWallpaper(context, id, source, onFinish, retryCount + 1)
            } else {
                return null
            }
        }

        try {
            val response = apiService!!.getWallpaper(id)
            if (response.code() == 403) {
                // A 403 adds 2 to the count, so a call that started at 0 stops at the retry limit
                // and reports the attempts as exceeded without sending another request.
                return loadWallpaper(context, id, source, onFinish, retryCount + 2)
            } else if (!response.isSuccessful) {
                logMessage("code:${response.code()}=> Response: ${response.errorBody()?.string()}")
                if (response.code() == 401) {
                    val resetClientSuccess = resetClient(context)
                    if (resetClientSuccess) {
                        return loadWallpaper(context, id, source, onFinish, retryCount + 1)
                    }
                }
            } else {
                // A missing body is parsed as an empty JSON object.
                val responseBody = response.body()?.string() ?: "{}"
                val currentWallpaper = listOf(JSONObject(responseBody).toDyWallpaper(0))
                val allWallpaper = buildList {
                    val dao = database.dyWallpapersDao()
                    for(wallpaper in currentWallpaper) {
                        val id = dao.upsert(wallpaper).toInt()
                        wallpaper.downloaded = DyLocalPrefRepository.isDownloadedWallpaper(context, wallpaper.uuid)
                        wallpaper.liked = DyLocalPrefRepository.isLiked(context, TagType.Wallpaper, wallpaper.id)
                        // A negative upsert result keeps the id from the parsed entity.
                        if (id >= 0) {
                            add(wallpaper.copy(id = id))
                        } else {
                            add(wallpaper)
                        }
                    }
                }
                // first() throws when no wallpaper has status 1; the catch below reports that
                // through onFinish.
                val selectedEntity = allWallpaper.filter { it.status == 1 }.toList().first()
                onFinish(null)
                return selectedEntity
            }
        }catch (ex: Exception){
            logMessage("Error while loading loadWallpaper: ${ex.message}")
            onFinish(ex.message?: "code:=> Unknown error occurred")
            return null
        }
        // Reached for failed responses other than 401, or when resetting the client fails.
        onFinish("code:=> Unknown error occurred")
        return null
    }
}
