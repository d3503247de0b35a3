package com.welrovan.smart.android.dytheme.api

import android.content.Context
import com.welrovan.smart.android.common.isNetworkAvailable
import com.welrovan.smart.android.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.dytheme.db.InitResult
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.dytheme.utils.parseTimeToMs
import com.welrovan.smart.android.dytheme.utils.toDyTheme
import okhttp3.ResponseBody
import org.json.JSONObject

object DyApiService {

    private var apiService: INetworkService? = null

    private lateinit var database: DyThemesDatabase

    /**
     * Fetches top themes from the server and stores them in the local database.
     *
     *
     * This suspends the function until network response is delivered.
     * Caller must call this from a coroutine (launch/await).
     *
     * @param context Android context
     * @param retryCount number of attempts already made
     * @return list of active DyThemeEntity (may be empty if error)
     */
    suspend fun getTopThemes(context: Context, retryCount: Int = 0): List<DyThemeEntity> {
        if (!context.isNetworkAvailable()) return emptyList()
        // Only attempts 0 and 1 run, so at most two requests are made.
        if (retryCount >= 2) {
            logMessage("Retry attempts exceeded, Please try again")
            return emptyList()
        }
        if (apiService == null) {
            if (init(context) != InitResult.SUCCESS) return emptyList()
            // Initialising uses up one attempt, so after init only one request can follow.
            return getTopThemes(context, retryCount + 1)
        }
        try {
            val response = getTopItems(context, "Theme") ?: return emptyList()
            if (response.code() == 403) {
                // Adding 2 makes the next call hit the retry limit, so a 403 always ends with an
                // empty list.
                return getTopThemes(context, retryCount + 2)
            }
            if (response.isSuccessful()) {
                val items = ArrayList<DyThemeEntity>()
                val body = response.body() as? ResponseBody
                // A missing body is parsed as an empty object and gives no items.
                val raw = body?.string() ?: "{}"
                val topObj = JSONObject(raw)
                val itemsArr = topObj.optJSONArray("items")
                if (itemsArr != null) {
                    for (i in 0 until itemsArr.length()) {
                        val jsonItem = itemsArr.optJSONObject(i) ?: continue
                        val item = jsonItem.toDyTheme(0)
                        items.add(item)
                    }
                }

                // The server timestamps are saved even when the item list turns out empty.
                topObj.optJSONObject("lastUpdateData")?.let {
                    val lastTagUpdate = it.optString("lastTagUpdate").parseTimeToMs()
                    val lastUpdate = it.optString("lastUpdate").parseTimeToMs()
                    val lastColorUpdate = it.optString("lastColorUpdate").parseTimeToMs()
                    val lastCategoryUpdate = it.optString("lastCategoryUpdate").parseTimeToMs()

                    val editor = context.getSharedPreferences(
                        "dyThemeApp", Context.MODE_PRIVATE
                    ).edit()

                    editor.putLong("lastTagUpdate_Theme", lastTagUpdate)
                        .putLong("lastUpdate_Theme", lastUpdate)
                        .putLong("lastColorUpdate_Theme", lastColorUpdate)
                        .putLong(
                            "lastCategoryUpdate_Theme",
                            lastCategoryUpdate
                        )
                        .apply()
                }
                // Returns before touching the database, which is needed only for upserts.
                if (items.isEmpty()) return items
                val themesDao = database.dyThemesDao()
                val result = arrayListOf<DyThemeEntity>()
                items.forEach { theme ->
                    val upsert = themesDao.upsert(theme)
                    val id = upsert.first.toInt()
                    val downloads = upsert.second.toInt()
                    val isAlreadyDownloaded =
                        DyLocalPrefRepository.isDownloadedTheme(context, theme.packageName)
                    theme.isDownloaded = isAlreadyDownloaded
                    // A negative id keeps the parsed theme without downloads or like state; the
                    // downloaded flag is set either way.
                    if (id >= 0) {
                        theme.downloads = downloads
                        theme.isLiked = DyLocalPrefRepository.isLiked(
                            context,
                            TagType.Theme,
                            id
                        )
                        result.add(theme.copy(id = id))
                    } else {
                        result.add(theme)
                    }
                }
                // Every parsed item is upserted, but only items with status 1 are returned.
                return result.filter { it.status == 1 }
            } else {
                if (response.code() == 401) {
                    // A 401 resets the client and spends one attempt; if the reset fails, the
                    // result is empty.
                    return if (resetClient(context)) getTopThemes(context, retryCount + 1) else emptyList()
                }
                logMessage("code:${response.code()}=> Response: " + response.errorBody()?.string())
            }
        } catch (e: Exception) {
            // Any failure, including parsing or database errors, ends in an empty list.
            logMessage("Error while loading getTopThemes: " + e.message)
        }
        return emptyList()
    }
}
