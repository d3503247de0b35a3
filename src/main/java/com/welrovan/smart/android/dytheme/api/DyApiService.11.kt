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

    // Runs a theme search: checks connectivity and retries, parses the response,
    // stores the themes and marks which of them are downloaded or liked.
    suspend fun searchThemeQuery(
        context: Context,
        query: String,
        page: Int,
        retryCount: Int = 0
    ): Pair<List<DyThemeEntity>, Int> {

        if (!context.isNetworkAvailable()) {
            return Pair(emptyList(), 1)
        }

        // Every failure path returns an empty list with one total page.
        if (retryCount >= 2) {
            logMessage("Retry attempts exceeded, Please try again")
            return Pair(emptyList(), 1)
        }

        // A successful init still counts as one attempt, which leaves a single request before the
        // limit.
        val service = apiService ?: run {
            val initResult = init(context)
            if (initResult == InitResult.SUCCESS) {
                return searchThemeQuery(context, query, page, retryCount + 1)
            }
            return Pair(emptyList(), 1)
        }

        try {
            val response = service.searchTheme(query, page)

            // A 403 adds two to retryCount, so the next call hits the limit and returns empty. For
            // example, 0 becomes 2, and 2 >= 2 stops it.
            if (response.code() == 403) {
                return searchThemeQuery(context, query, page, retryCount + 2)
            } else if (!response.isSuccessful) {
                logMessage("code:${response.code()}=> Response: ${response.errorBody()?.string()}")
                return Pair(emptyList(), 1)
            }

            val data = arrayListOf<DyThemeEntity>()

            // A missing body becomes "{}". getJSONArray("themes") then throws, and the catch
            // returns an empty result.
            val bodyData = response.body()?.string() ?: "{}"
            logMessage("Search Response=>$bodyData")

            val resData = JSONObject(bodyData)
            val totalPages = resData.optInt("totalPages", 1)
            val themes = resData.getJSONArray("themes")
            val themesLength = themes.length()

            for (i in 0 until themesLength) {
                // Entries that are not JSON objects are skipped.
                themes.optJSONObject(i)?.apply {
                    logMessage("Theme=> ${toString(1)}")
                    data.add(toDyTheme(0))
                }
            }

            val dao = database.dyThemesDao()
            val updatedData = mutableListOf<DyThemeEntity>()
            for (theme in data) {
                // upsert yields the stored id and the download count
                val (id, downloads) = dao.upsert(theme)
                theme.downloaded = DyLocalPrefRepository.isDownloadedTheme(context, theme.packageName)
                // A negative id leaves the theme without a stored id, download count or liked
                // flag, but it is still kept.
                if (id >= 0) {
                    theme.downloads = downloads
                    theme.liked = DyLocalPrefRepository.isLiked(
                        context,
                        TagType.Theme,
                        id
                    )
                    updatedData.add(theme.copy(id = id))
                } else {
                    updatedData.add(theme)
                }
            }

            // Every parsed theme is upserted first. Only those with status 1 are returned.
            return Pair(updatedData.filter {
                it.status == 1
            }.toList(), totalPages)

        } catch (e: Exception) {
            logMessage("Error while loading searchThemeQuery: ${e.message}")
        }

        return Pair(emptyList(), 1)
    }
}
