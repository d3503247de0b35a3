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
    var apiService: INetworkService? = null

    lateinit var database: DyThemesDatabase

    /**
     * Load themes by creator/author
     * @param context Android context
     * @param author Author name
     * @param page Page number
     * @param retryCount Internal retry counter
     * @return Pair of (themes list, total pages)
     */
    suspend fun getThemesByAuthorName(
        context: Context,
        author: String,
        page: Int,
        retryCount: Int = 0
    ): Pair<List<DyThemeEntity>, Int> {
        // Being offline, like every failure path, yields an empty list with one total page.
        if (!context.isNetworkAvailable()) {
            return Pair(emptyList(), 1)
        }
        // Each retry raises retryCount: by one after init or a 401 reset, by two after a 403. A
        // 403 therefore ends here on the next call with an empty result.
        if (retryCount >= 2) {
            logMessage("Retry attempts exceeded, Please try again")
            return Pair(emptyList(), 1)
        }

        // With no client, init builds one and the call repeats as a counted retry.
        val service = apiService ?: run {
            val initResult = init(context)
            if (initResult != InitResult.SUCCESS) {
                return Pair(emptyList(), 1)
            }
            return getThemesByAuthorName(context, author, page,retryCount + 1)
        }

        return try {
            val response = service.getThemesByCreator(author, page)

            when {
                // A 403 jumps straight to the retry limit
                response.code() == 403 -> {
                    getThemesByAuthorName(context, author, page, retryCount + 2)
                }
                response.isSuccessful -> {
                    val themes = mutableListOf<DyThemeEntity>()

                    val respBody = response.body()?.string() ?: "[]"
                    val root = JSONObject(respBody)
                    
                    val totalPages = root.optInt("totalPages", 1)
                    // A missing "themes" array throws, and the catch turns that into an empty
                    // result.
                    val itemsArray = root.getJSONArray("themes")

                    for (i in 0 until itemsArray.length()) {
                        // Entries that are not JSON objects are skipped.
                        itemsArray.optJSONObject(i)?.let { jsonObject ->
                            logMessage("Theme-> ${jsonObject.toString(1)}")
                            val theme = jsonObject.toDyTheme(0)
                            themes.add(theme)
                        }
                    }
                    
                    val themesDao = database.dyThemesDao()
                    val updatedThemes = mutableListOf<DyThemeEntity>()
                    themes.forEach { theme ->
                        val (id, downloads) = themesDao.upsert(theme)
                        theme.downloaded =
                            DyLocalPrefRepository.isDownloadedTheme(context, theme.packageName)
                        // A negative id from upsert leaves the theme without a stored id, download
                        // count or liked state.
                        if (id >= 0) {
                            theme.downloads = downloads
                            theme.liked =
                                DyLocalPrefRepository.isLiked(context, TagType.Theme, id.toInt())
                            updatedThemes.add(theme.copy(id = id.toInt()))
                        } else {
                            updatedThemes.add(theme)
                        }
                    }
                    // Every parsed theme is upserted, but only those with status 1 are returned.
                    // totalPages is the server's count, not the size of the filtered list.
                    Pair(updatedThemes.filter { it.status == 1 }.toList(), totalPages)
                }

                response.code() == 401 -> {
                    if (resetClient(context)) {
                        getThemesByAuthorName(context, author, page, retryCount + 1)
                    } else {
                        Pair(emptyList(), 1)
                    }
                }
                else -> {
                    logMessage("code:${response.code()}=> Response: ${response.errorBody()?.string()}")
                    Pair(emptyList(), 1)
                }
            }
        } catch (e: Exception) {
            logMessage("Error while loading getThemesByAuthorName: ${e.message}")
            Pair(emptyList(), 1)
        }
    }
}
