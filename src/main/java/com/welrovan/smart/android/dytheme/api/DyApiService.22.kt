package com.welrovan.smart.android.dytheme.api

import android.content.Context
import android.content.SharedPreferences
import com.welrovan.smart.android.common.isNetworkAvailable
import com.welrovan.smart.android.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.dytheme.db.InitResult
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.entity.DyCategoryEntity
import com.welrovan.smart.android.dytheme.db.entity.DyColorsEntity
import com.welrovan.smart.android.dytheme.db.entity.DyTagsEntity
import com.welrovan.smart.android.dytheme.utils.convertMillisToISO8601
import com.welrovan.smart.android.dytheme.utils.toCreatedTime
import com.welrovan.smart.android.dytheme.utils.toTime
import com.welrovan.smart.android.dytheme.utils.toValidBaseFileUrl
import kotlinx.coroutines.delay
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject

// Loads the wallpaper master data: it checks connectivity, retries and initialization, reads the last update
// times from the database, requests the update and stores the returned tags, categories and colors.
// Members of this class used here and declared elsewhere in it:
// private suspend fun resetClient(context: Context): Boolean
// suspend fun init(context: Context, attempt: Int): InitResult (attempt has a default value)
// fun logMessage(message: String, verbose: Boolean) (verbose has a default value)
class DyApiService {
    companion object {
        private var apiService: INetworkService? = null
        private lateinit var database: DyThemesDatabase

        private var initializing = false

    }

    /**
     * Returns null on success and a message otherwise. retryCount grows by one for each retry
     * after a successful init or a client reset, so one retry is allowed before the limit check
     * below stops it.
     */
    suspend fun loadWallpaperMaster(context: Context, retryCount: Int): String? {
        if (!isNetworkAvailable(context))
            return "Wallpaper Master=> No Internet connection"

        if (retryCount >= 2) {
            logMessage("Wallpaper Master=> Retry attempts exceeded, Please try again")
            return "Wallpaper Master=> Retry attempts exceeded, Please try again"
        }
        // This waits only once and does not check the flag again. If init is still running,
        // apiService may still be null below, and another init is started.
        if (initializing)
            delay(2000)
        if (apiService == null) {
            val initResult = init(context)
            // A successful init uses up one attempt. Init failure returns at once without
            // retrying.
            if (initResult == InitResult.SUCCESS)
                return loadWallpaperMaster(context, retryCount + 1)

            return "Error initializing"
        }
        try {
            // A table with no wallpaper rows sends time 0, so the server is asked for everything
            // since then.
            val latestTagTime = database.dyTagsDao().getLatestTimeTags(TagType.Wallpaper) ?: 0L
            val latestColorTime =
                database.dyColorsDao().getLatestTimeColors(TagType.Wallpaper) ?: 0L
            val latestCategoryTime =
                database.dyCategoriesDao().getLatestTimeCategory(TagType.Wallpaper) ?: 0L

            val jsonObject = JSONObject().apply {
                put("tagLastUpdate", convertMillisToISO8601(latestTagTime))
                put("categoryLastUpdate", convertMillisToISO8601(latestCategoryTime))
                put("colorLastUpdate", convertMillisToISO8601(latestColorTime))
            }
            val body = RequestBody.create(
                "application/json; charset=utf-8".toMediaTypeOrNull()!!,
                jsonObject.toString().trimIndent()
            )
            val response = apiService!!.getWallpaperMasterUpdated(body)
            // Skipping past the retry limit makes the next call give up
            if (response.code() == 403)
                return loadWallpaperMaster(context, retryCount + 2)

            if (!response.isSuccessful) {
                logMessage(
                    "code:${response.code()}=> Response: ${response.errorBody()
                        ?.string()}"
                )
                // A 401 retries once with a fresh client. If the reset fails, it falls through to
                // the generic error.
                if (response.code() == 401)
                    if (resetClient(context))
                        return loadWallpaperMaster(context, retryCount + 1)

                return "code:=> Unknown error occurred"
            }
            // A missing body is parsed as an empty object. No rows are written, but the storage
            // URL below is still saved.
            val jsonResponse = response.body()?.string() ?: "{}"
            val jsonObj = JSONObject(jsonResponse)
            val tagArr: JSONArray = jsonObj.optJSONArray("tags") ?: JSONArray()
            val categoryArr = jsonObj.optJSONArray("categories") ?: JSONArray()
            val colorArr = jsonObj.optJSONArray("colors") ?: JSONArray()
            val server_url = jsonObj.optString("storage_server_url")
            val storageServerUrl = server_url.toValidBaseFileUrl()

            logMessage("WALL:storageUrl: $storageServerUrl  ,c: ${categoryArr.length()}, c:${colorArr.length()} , t:${tagArr.length()} ")
            val sharedPreference: SharedPreferences =
                context.getSharedPreferences("dyThemeApp", Context.MODE_PRIVATE)
            var editor: SharedPreferences.Editor = sharedPreference.edit()
            // The storage URL is saved before any rows are written. commit() writes it
            // synchronously, so it persists even if the loops below throw.
            editor.putString("storage_url_Wallpaper", storageServerUrl)
            editor.commit()
            // The three lists are written independently. An empty or missing list leaves that
            // table unchanged.
            if (categoryArr.length() > 0) {
                val categoriesDao = database.dyCategoriesDao()
                for (i in 0 until categoryArr.length()) {
                    val categoryJson = categoryArr.optJSONObject(i)
                    // A status of false stores count -1. A missing status counts as true, and a
                    // missing count then stores 0.
                    val category = DyCategoryEntity(
                        categoryId = categoryJson.optInt("id"),
                        name = categoryJson.optString("name"),
                        imgCode = categoryJson.optString("imagePath"),
                        tagType = TagType.Wallpaper,
                        updatedAt = categoryJson.toTime(),
                        createdAt = categoryJson.toCreatedTime(),
                        count = if (categoryJson.optBoolean(
                                "status", true
                            )
                        ) categoryJson.optInt("count")
                        else -1
                    )
                    categoriesDao.upsert(category)
                }
            }

            if (tagArr.length() > 0) {
                val tagsDao = database.dyTagsDao()
                for (i in 0 until tagArr.length()) {
                    val tagsJson = tagArr.optJSONObject(i)
                    val tags = DyTagsEntity(
                        tagId = tagsJson.optInt("id"),
                        name = tagsJson.optString("name"),
                        tagType = TagType.Wallpaper,
                        updatedAt = tagsJson.toTime(),
                        createdAt = tagsJson.toCreatedTime(),
                        count = if (tagsJson.optBoolean(
                                "status", true
                            )
                        ) tagsJson.optInt("count")
                        else -1
                    )
                    tagsDao.upsert(tags)
                }
            }
            if (colorArr.length() > 0) {
                val colorsDao = database.dyColorsDao()
                for (i in 0 until colorArr.length()) {
                    val colorsJson = colorArr.optJSONObject(i)

                    val colors = DyColorsEntity(
                        colorId = colorsJson.optInt("id"),
                        name = colorsJson.optString("name"),
                        imgCode = colorsJson.optString("hexCode"),
                        tagType = TagType.Wallpaper,
                        updatedAt = colorsJson.toTime(),
                        createdAt = colorsJson.toCreatedTime(),
                        count = if (colorsJson.optBoolean(
                                "status", true
                            )
                        ) colorsJson.optInt("count")
                        else -1
                    )
                    colorsDao.upsert(colors)
                }
            }

            return null
        } catch (e: Exception) {
            logMessage("Error while Wallpapers:loadWallpaperMaster ${e.message}")
            return e.message ?: "code:$=> Unknown error occurred"
        }
    }

}
