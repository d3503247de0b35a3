package com.welrovan.smart.android.dytheme.api

import android.content.Context
import com.welrovan.smart.android.common.isNetworkAvailable
import com.welrovan.smart.android.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.dytheme.db.InitResult
import com.welrovan.smart.android.dytheme.db.QueryType
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.dytheme.utils.toDyTheme
import org.json.JSONObject

object DyApiService {

    private var apiService: INetworkService? = null

    private lateinit var database: DyThemesDatabase

    // All themes data based on type & id. Returns (themes list, totalPages)
    suspend fun getThemesByTypeId(
        context: Context,
        queryType: QueryType,
        queryId: Int,
        page: Int,
        retryCount: Int = 0
    ): Pair<List<DyThemeEntity>, Int> {
        if (!isNetworkAvailable(context)) {
            // Every failure path reports 1 total page and an empty list, so callers see a single
            // empty page.
            return Pair(emptyList(), 1)
        }
        // Calls with retryCount 0 or 1 proceed; at 2 or more the call gives up, which bounds every
        // retry path below.
        if (retryCount >= 2) {
            logMessage("Retry attempts exceeded, Please try again")
            return Pair(emptyList(), 1)
        }
        if (apiService == null) {
            val initResult = init(context)
            if (initResult != InitResult.SUCCESS) {
                return Pair(emptyList(), 1)
            }
            // Lazy init counts as one attempt, so the retried call runs with retryCount + 1.
            return getThemesByTypeId(context, queryType, queryId, page, retryCount + 1)
        }

        try {
            val response = when (queryType) {
                QueryType.CATEGORY -> apiService!!.getThemesByCategoryId(queryId, page)
                QueryType.COLOR -> apiService!!.getThemesByColorId(
                    queryId,
                    page
                )

                else -> apiService!!.getThemesByTagId(queryId, page)
            }

            // Forbidden: jump to the retry limit so the next call gives up
            if (response.code() == 403) {
                return getThemesByTypeId(context, queryType, queryId, page, retryCount + 2)
            }
            if (!response.isSuccessful) {
                if (response.code() == 401) {
                    val success = resetClient(context)
                    if (success) {
                        // A 401 rebuilds the client and retries; repeated 401s stop at the retry
                        // limit.
                        return getThemesByTypeId(context, queryType, queryId, page, retryCount + 1)
                    } else {
                        return Pair(emptyList(), 1)
                    }
                }
                logMessage("code:${response.code()}=> Response: ${response.errorBody()?.string()}")
                return Pair(emptyList(), 1)
            }

            val list = arrayListOf<DyThemeEntity>()
            val responseString = response.body()?.string() ?: "[]"
            val jsonObject = JSONObject(responseString)
            // A response without "totalPages" is treated as one page.
            val totalPages = jsonObject.optInt("totalPages", 1)
            // A missing "themes" array throws and falls through to the empty result below.
            val jsonArray = jsonObject.getJSONArray("themes")
            for (o in 0 until jsonArray.length()) {
                val json = jsonArray.optJSONObject(o)
                if (json != null) {
                    val themeData: DyThemeEntity = json.toDyTheme(0)
                    list.add(themeData)
                }
            }
            // The stored count is the number of themes parsed from this page, taken before the
            // status filter.
            when (queryType) {
                QueryType.CATEGORY -> {
                    database.dyCategoriesDao().updateCategoryCount(
                        queryId,
                        list.size,
                        TagType.Theme
                    )
                }

                QueryType.COLOR -> {
                    database.dyColorsDao().updateCount(queryId, list.size, TagType.Theme)
                }

                else -> {
                    database.dyTagsDao().updateCount(queryId, list.size, TagType.Theme)
                }
            }
            val themesDao = database.dyThemesDao()
            val newList = list.map { item ->
                val (id, tid) = themesDao.upsert(item)
                item.downloaded =
                    DyLocalPrefRepository.isDownloadedTheme(context, item.packageName)
                // Only a non-negative id from upsert fills downloads, liked and id; otherwise the
                // item keeps its parsed values.
                if (id >= 0) {
                    item.downloads = tid
                    item.liked = DyLocalPrefRepository.isLiked(
                        context,
                        TagType.Theme,
                        id
                    )
                    item.copy(id = id)
                } else {
                    item
                }
            }

            // Only themes with status 1 are returned, though all parsed themes were upserted.
            return Pair(newList.filter { it.status == 1 }.toList(), totalPages)
        } catch (e: Exception) {
            logMessage("Error while loading getThemesByTypeId: ${e.message}")
        }
        return Pair(emptyList(), 1)
    }
}
