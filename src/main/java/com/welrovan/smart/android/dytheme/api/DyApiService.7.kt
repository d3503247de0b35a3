package com.welrovan.smart.android.dytheme.api

import android.content.Context
import com.welrovan.smart.android.common.isNetworkAvailable
import com.welrovan.smart.android.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.dytheme.db.InitResult
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.dytheme.utils.parseTimeToMs
import com.welrovan.smart.android.dytheme.utils.toDyWallpaper
import okhttp3.ResponseBody
import org.json.JSONObject

object DyApiService {
    private var apiService: INetworkService? = null
    private lateinit var database: DyThemesDatabase

    suspend fun getTopWallpaper(
        context: Context,
        retryCount: Int
    ): List<DyWallpaperEntity> {
        if (!isNetworkAvailable(context)) {
            return emptyList()
        }

        // Caps recursion. Init and 401 each add one attempt, so at most one init retry and one 401
        // retry can chain before this returns empty.
        if (retryCount >= 2) {
            logMessage("Retry attempts exceeded, Please try again")
            return emptyList()
        }

        if (apiService == null) {
            val result = init(context)
            if (result != InitResult.SUCCESS) return emptyList()
            // Retries only after a successful init, and that retry uses up one attempt.
            return getTopWallpaper(context, retryCount + 1)
        }

        try {
            val response: NetworkResponse<ResponseBody> =
                getTopItems(context, TagType.Wallpaper.name) ?: return emptyList()

            if (response.code() == 403) {
                // Adding 2 makes any count reach the cap, so a 403 ends with an empty list and no
                // further request.
                return getTopWallpaper(context, retryCount + 2) // call retry attempt more than 2
            }

            if (!response.isSuccessful) {
                if (response.code() == 401) {
                    val resetResult = resetClient(context)
                    return if (resetResult) getTopWallpaper(
                        context,
                        retryCount + 1
                    ) else emptyList()
                }
                logMessage("code:${response.code()}=> Response: ${response.errorBody()?.string()}")
                return emptyList()
            }

            val wallpapers: MutableList<DyWallpaperEntity> = mutableListOf()
            // A missing body is parsed as "{}", which yields no items and leaves the stored
            // timestamps unchanged.
            val body = response.body()?.string() ?: "{}"
            val responseJson = JSONObject(body)
            val itemsArray = responseJson.optJSONArray("items")
            if (itemsArray != null) {
                for (i in 0 until itemsArray.length()) {
                    val item = itemsArray.optJSONObject(i)
                    if (item != null) {
                        wallpapers.add(item.toDyWallpaper(0))
                    }
                }
            }

            val lastUpdateObj = responseJson.optJSONObject("lastUpdateData")
            if (lastUpdateObj != null) {
                val lastTagUpdate =
                    parseTimeToMs(lastUpdateObj.optString("lastTagUpdate"))
                val lastUpdate = parseTimeToMs(lastUpdateObj.optString("lastUpdate"))
                val lastColorUpdate =
                    parseTimeToMs(lastUpdateObj.optString("lastColorUpdate"))
                val lastCategoryUpdate =
                    parseTimeToMs(lastUpdateObj.optString("lastCategoryUpdate"))
                // Timestamps are stored under "_Wallpaper" keys, one set per item type.
                context.getSharedPreferences("dyThemeApp", Context.MODE_PRIVATE).edit().apply {
                    this
                        .putLong("lastTagUpdate_Wallpaper", lastTagUpdate)
                        .putLong("lastUpdate_Wallpaper", lastUpdate)
                        .putLong("lastColorUpdate_Wallpaper", lastColorUpdate)
                        .putLong("lastCategoryUpdate_Wallpaper", lastCategoryUpdate)
                        .apply()
                }.apply()
            }

            val appDao = database.dyWallpapersDao()
            val items =
                wallpapers
                    .map { item ->
                        val insertedItemId = appDao.upsert(item).toInt()
                        val isDownloaded =
                            DyLocalPrefRepository.isDownloadedWallpaper(context, item.uuid)
                        item.downloaded = isDownloaded
                        item.liked =
                            DyLocalPrefRepository.isLiked(context, TagType.Wallpaper, item.id)

                        // A negative upsert result keeps the item's own id. Otherwise the returned
                        // copy takes the stored row id.
                        if (insertedItemId >= 0) {
                            item.copy(id = insertedItemId)
                        } else {
                            item
                        }
                    }.filter { item -> item.status == 1 }.toList()
            return items
        } catch (e: Exception) {
            logMessage("Error while loading top wallpapers: ${e.message}")
        }
        return emptyList()
    }

    private suspend fun getTopItems(
        context: Context,
        type: String,
    ): NetworkResponse<ResponseBody>? {
        if (!isNetworkAvailable(context)) return null

        val sharedPref = context.getSharedPreferences("GameZop", Context.MODE_PRIVATE)
        var l5 = sharedPref.getString("countryCode", "")
        if (l5.isNullOrEmpty()) {
            l5 = loadCountry(sharedPref.edit())
        }
        // Without a country code no request is made.
        if (l5.isNullOrEmpty()) return null

        val ipData = sharedPref.getString("ip_data", null)
        var l3 = ""
        if (ipData != null) {
            val jsonData = JSONObject(ipData)
            val city = jsonData.optJSONObject("city")
            if (city != null) {
                // The city stays an empty string when "ip_data" or its "city" object is absent.
                l3 = city.getName() ?: ""
            }
        }

        val service: INetworkService = when (type) {
            // The Icon type has no service here, so it always returns null.
            TagType.Icon.name -> null ?: return null
            else -> {
                println("l3=>${l3.toBase64()}")
                println("l5=>${l5.toBase64()}")
                apiService ?: return null
            }
        }
        // City and country are both sent Base64-encoded.
        return service.getTopItems(l3.toBase64(), l5.toBase64())
    }

}
