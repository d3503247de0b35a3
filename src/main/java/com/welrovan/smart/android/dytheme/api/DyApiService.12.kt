package com.welrovan.smart.android.dytheme.api

import android.content.Context
import com.welrovan.smart.android.common.isNetworkAvailable
import com.welrovan.smart.android.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.dytheme.db.InitResult
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.dytheme.utils.toDyTheme
import org.json.JSONObject

object DyApiService {
    private var apiService: INetworkService? = null
    private lateinit var database: DyThemesDatabase

    // Fetches a theme, stores it and reports the outcome through onFinish (null on success).
    suspend fun loadTheme(context: Context, id: String, source: String, onFinish: suspend (String?) -> Unit, retryCount: Int = 0): DyThemeEntity? {
        if (!isNetworkAvailable(context)) {
            onFinish("Theme $id=> No Internet connection")
            return null
        }
        // retryCount counts attempts: 401 and init retries add 1 and 403 adds 2, so a 403 reaches
        // this cap on the next call and sends no second request.
        if (retryCount >= 2) {
            logMessage("Retry attempts exceeded, Please try again")
            onFinish("Theme  $id=> Retry attempts exceeded, Please try again")
            return null
        }

        // When init does not return SUCCESS, this returns null.
        val api = apiService ?: run {
            when (init(context)) {
                InitResult.SUCCESS -> {
                   return  loadTheme(context, id, source, onFinish, retryCount + 1)
                }

                else -> {}
            }
            return null
        }

        return try {
            val response = api.getTheme(id)
            when {
                // Adding 2 means a 403 is never retried; the next call only reports the exceeded
                // limit through onFinish.
                response.code() == 403 -> loadTheme(context, id, source, onFinish, retryCount + 2)

                response.isSuccessful -> {
                    // A missing body is parsed as an empty JSON object.
                    val json = response.body()?.string() ?: "{}"
                    logMessage("id: $id  code:${response.code()}=> Response: $json", true)
                    val theme = JSONObject(json).toDyTheme(0).run { listOf(this) }
                    val themes = theme.map { tm ->
                        database.dyThemesDao().upsert(tm).run {
                            val id = first
                            val downloads = second
                            tm.downloaded = DyLocalPrefRepository.isDownloadedTheme(context, tm.packageName)
                            // A negative id from upsert leaves the theme without a row id,
                            // downloads or liked state.
                            if (id >= 0) {
                                tm.downloads = downloads
                                tm.liked = DyLocalPrefRepository.isLiked(context, TagType.Theme, id)
                                tm.copy(id = id)
                            } else tm
                        }
                    }.filter { it.status == 1 }
                    onFinish(null)
                    // first() throws when the theme's status is not 1, and the catch below then
                    // returns null.
                    themes.first()
                }

                else -> {
                    logMessage("code:${response.code()}=> Response: ${response.errorBody()?.string()}")
                    if (response.code() == 401) {
                        if (resetClient(context)) loadTheme(context, id, source, onFinish, retryCount + 1)
                        else null
                    } else {
                        onFinish("code:=> Unknown error occurred")
                        null
                    }
                }
            }
        } catch (e: Exception) {
            logMessage("Error while loading loadTheme: ${e.message}")
            onFinish(e.message ?: "code:=> Unknown error occurred")
            null
        }
    }
}
