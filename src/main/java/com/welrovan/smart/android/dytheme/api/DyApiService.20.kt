package com.welrovan.smart.android.dytheme.api

import android.content.Context
import android.os.SystemClock
import androidx.core.content.edit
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client, init flag and database sit in the companion, so every instance shares one client and one
 * init state.
 */
class DyApiService {
    companion object {
        private var apiService: INetworkService? = null
        private var initializing = false
        private lateinit var database: DyThemesDatabase
    }

    /** loadThemeMaster:
     *  Load Theme master
     * **/

    suspend fun loadThemeMaster(
        context: Context,
        retryCount: Int
    ): String? {
        val tag = "Theme Master"
        if (!context.isNetworkAvailable()) {
            return "$tag=> No Internet connection"
        }

        // Retry budget: init success and a 401 with a client reset each add 1; a 403 adds 2.
        // Starting from 0, at most two requests are sent before this check ends the chain.
        if (retryCount >= 2) {
            logMessage("$tag=> Retry attempts exceeded, Please try again")
            return "$tag=> Retry attempts exceeded, Please try again"
        }


        // Waits once for a concurrent init and does not re-check the flag. If the client is still
        // null afterwards, init runs again here.
        if (initializing) {
            delay(2000)
        }
        if (apiService == null) {
            // Init only builds the client; the recursive call performs the request and spends one
            // unit of retry budget.
            val result = init(context)
            if (result == InitResult.SUCCESS) {
                return loadThemeMaster(context, retryCount + 1)
            } else {
                return "Error initializing"
            }
        }
        try {
            // A table with no rows yields 0L, so the server gets the epoch as the last update and
            // can send the full list.
            val tagTS = database.dyTagsDao().getLatestTimeTags(TagType.Theme) ?: 0L
            val colorTS = database.dyColorsDao().getLatestTimeColors(TagType.Theme) ?: 0L
            val categoryTS = database.dyCategoriesDao().getLatestTimeCategory(TagType.Theme) ?: 0L
            val mainJson = JSONObject().apply {
                put("tagLastUpdate", convertMillisToISO8601(tagTS))
                put("categoryLastUpdate", convertMillisToISO8601(categoryTS))
                put("colorLastUpdate", convertMillisToISO8601(colorTS))
            }
            val media = "application/json; charset=utf-8".toMediaTypeOrNull()!!
            val json = mainJson.toString()
            val body: RequestBody = RequestBody.create(media, json.trimIndent())

            // elapsedRealtime is monotonic, so the logged duration is unaffected by wall-clock
            // changes.
            val startLoad = SystemClock.elapsedRealtime()
            val response = withContext(Dispatchers.IO) {
                apiService!!.loadThemeMaster(body)
            }
            val endResponse = SystemClock.elapsedRealtime()
            logMessage(
                "Code ${response.code()}" +
                        "⏱️ loadThemeMaster: Total Time = ${endResponse - startLoad}ms, RetryCount = $retryCount"
            )
            // Adding 2 guarantees the recursive call stops at the retry check, so a 403 never
            // sends a second request.
            if (response.code() == 403) {
                return loadThemeMaster(context, retryCount + 2)
            }

            if (response.isSuccessful) {
                // A null body is read as "{}", so every array below is empty and only the storage
                // URL is stored.
                val responseT = response.body()?.string() ?: "{}"
                val obj = JSONObject(responseT)

                val tags = obj.optJSONArray("tags") ?: JSONArray()
                val colors = obj.optJSONArray("colors") ?: JSONArray()
                val category = obj.optJSONArray("categories") ?: JSONArray()
                val storageUrl = obj.optString("storage_server_url").toValidBaseFileUrl()
                logMessage("Theme:storageUrl: $storageUrl  ,c: ${category.length()}, c:${colors.length()} , t:${tags.length()} ")

                // commit = true writes the preference synchronously, before any rows are upserted.
                context.getSharedPreferences("dyThemeApp", Context.MODE_PRIVATE).edit(commit = true) {
                    putString("storage_url_Theme", storageUrl)
                }
                val type = TagType.Theme
                // Rows are upserted one by one with no transaction, so an exception partway
                // through keeps the rows already written.
                if (category.length() > 0) {
                    database.dyCategoriesDao().let {
                        for (i in 0 until category.length()) {
                            val obj = category.optJSONObject(i)
                            val id = obj.optInt("id")
                            val name = obj.optString("name")

                            val time = obj.toTime()
                            val createdTime = obj.toCreatedTime()
                            val imagePath = obj.optString("imagePath")

                            // A missing status counts as active; an inactive entry is stored with
                            // count -1 instead of its server count.
                            val status = obj.optBoolean("status", true)
                            val count = if (status) obj.optInt("count")
                            else -1

                            it.upsert(
                                DyCategoryEntity(
                                    serverId = id,
                                    categoryName = name,
                                    imagePath = imagePath,
                                    lastSyncedTime = time,
                                    serverCreatedTime = createdTime,
                                    count = count,
                                    tagType = type
                                )
                            )
                        }
                    }
                }
                if (tags.length() > 0) {
                    database.dyTagsDao().let {
                        for (i in 0 until tags.length()) {
                            val obj = tags.optJSONObject(i)
                            val id = obj.optInt("id")
                            val name = obj.optString("name")

                            val time = obj.toTime()
                            val createdTime = obj.toCreatedTime()

                            val status = obj.optBoolean("status", true)
                            val count = if (status) obj.optInt("count")
                            else -1
                            it.upsert(
                                DyTagsEntity(
                                    serverId = id,
                                    tagName = name,
                                    lastSyncedTime = time,
                                    serverCreatedTime = createdTime,
                                    count = count,
                                    tagType = type
                                )
                            )
                        }
                    }
                }
                if (colors.length() > 0) {
                    database.dyColorsDao().let {
                        for (i in 0 until colors.length()) {
                            val obj = colors.optJSONObject(i)
                            val id = obj.optInt("id")
                            val name = obj.optString("name")

                            val time = obj.toTime()
                            val createdTime = obj.toCreatedTime()
                            val colorCode = obj.optString("hexCode")

                            val status = obj.optBoolean("status", true)
                            val count = if (status) obj.optInt("count")
                            else -1

                            it.upsert(
                                DyColorsEntity(
                                    serverId = id,
                                    colorName = name,
                                    hexCode = colorCode,
                                    lastSyncedTime = time,
                                    serverCreatedTime = createdTime,
                                    count = count,
                                    tagType = type
                                )
                            )
                        }
                    }
                }


                return null
            } else {
                val code = response.code()
                val res = response.errorBody()?.string()

                logMessage("code:$code=> Response: $res")
                // Only a 401 leads to a client reset. Every other failure code returns the generic
                // message without retrying.
                if (response.code() == 401) {
                    if (resetClient(context)) {
                        return loadThemeMaster(context, retryCount + 1)
                    } else return "code:=> Unknown error occurred"
                } else {
                    return "code:=> Unknown error occurred"
                }
            }
        } catch (e: Exception) {
            logMessage("Error while Themes: loadThemeMaster " + e.message)
            // Any exception, including one thrown while parsing or upserting, ends the sync and is
            // returned as the error text.
            return e.message ?: "code:=> Unknown error occurred"
        }
    }
}
