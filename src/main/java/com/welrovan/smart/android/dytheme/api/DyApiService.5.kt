package com.welrovan.smart.android.dytheme.api

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.welrovan.smart.android.BuildConfig
import com.welrovan.smart.android.common.isNetworkAvailable
import com.welrovan.smart.android.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.dytheme.db.InitResult
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.entity.DyCategoriesEntity
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.dytheme.utils.parseTimeToMs
import com.welrovan.smart.android.dytheme.utils.toCategoriesEntity
import com.welrovan.smart.android.dytheme.utils.toDyTheme
import com.welrovan.smart.android.dytheme.utils.toDyWallpaper
import java.net.InetSocketAddress
import java.net.Proxy
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.OkHttpClient.Builder
import okhttp3.Request
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object DyApiService {

    private var apiService: INetworkService? = null
    private lateinit var database: DyThemesDatabase

    /**
     * Recursive retry: each call that gets no country code recurses with retryCount + 1, and the
     * call at 5 returns FAILED. With no network it waits one second and returns FAILED without
     * recursing, so retrying is left to the caller.
     */
    suspend fun init(appContext: Context, retryCount: Int = 0): InitResult {
        try {
            if (retryCount == 5) {
                logMessage("Failed to initialize after 3 attempts")
                return InitResult.FAILED
            }

            if (!isNetworkAvailable(appContext)) {
                delay(1000)
                return InitResult.FAILED
            }

            try {
                database = DyThemesDatabase.getInstance(appContext)
            } catch (e: Exception) {
                val message = e.message
                logMessage("Error while Initializing $message")
                return InitResult.FAILED
            }
            try {
                val newCountryCode =
                    loadCountry(appContext.getSharedPreferences("GameZop", Context.MODE_PRIVATE).edit())
                // A null country code covers both a non-2xx lookup and any exception inside
                // loadCountry. Each retry repeats the network check and the database lookup.
                if (newCountryCode == null) {
                    logMessage("Retry: attempt $retryCount")
                    return init(appContext, retryCount + 1)
                }
            } catch (e: Exception) {
                logMessage("Error while loading country 22 ${e.message}")
                return InitResult.FAILED
            }

            // The Retrofit service is built once and reused until resetClient clears it. Later
            // calls only repeat the database and country steps before returning SUCCESS.
            if (apiService == null) {
                try {
                    var baseIp = BuildConfig.IP.trimStart()
                    baseIp = "203.0.113.57"

                    val client: OkHttpClient?
                    if (baseIp.isEmpty()) {
                        client = Builder().build()
                        logMessage("Retry: No IP PORT")
                    } else {
                        // OkHttp calls proxyAuthenticator when the proxy answers 407. The retried
                        // request then carries Basic credentials in Proxy-Authorization. If PORT
                        // is not a number, toInt throws, the catch below returns FAILED and
                        // apiService stays null.
                        client = Builder()
                            .proxy(
                                Proxy(
                                    Proxy.Type.HTTP,
                                    InetSocketAddress(baseIp, BuildConfig.PORT.trimStart().toInt())
                                )
                            ).proxyAuthenticator { _, response ->
                                val credentials = Credentials.basic(
                                    BuildConfig.UserName,
                                    BuildConfig.Password
                                )
                                response.request.newBuilder()
                                    .addHeader("Proxy-Authorization", credentials)
                                    .build()
                            }
                            .build()

                        logMessage("Retry: $baseIp/${BuildConfig.PORT}")
                    }

                    // Retrofit rejects a base URL that does not end in "/" with
                    // IllegalArgumentException, which also lands in the FAILED branch.
                    val baseUrl = BuildConfig.DY_DOMAIN
                    val retrofit = Retrofit.Builder().baseUrl(baseUrl)
                        .client(client)
                        .addConverterFactory(GsonConverterFactory.create())
                        .build()

                    apiService = retrofit.create(INetworkService::class.java)
                    return InitResult.SUCCESS
                } catch (e: Exception) {
                    logMessage("Error while Initializing ${e.printStackTrace()}")
                    return InitResult.FAILED
                }
            } else {
                return InitResult.SUCCESS
            }
        } catch (e: Exception) {
            logMessage("Limit exceeded Platform ${e.message}")
            return InitResult.FAILED
        }
    }

    /**
     * Runs a blocking execute() on the calling thread, so it must not be called on the main
     * thread. The whole JSON reply is stored under "ip_data", and getTopAll later reads the city
     * from it. Returns null on a non-2xx reply, an empty body (requireNotNull throws), bad JSON or
     * a missing "country".
     */
    suspend fun loadCountry(editor: SharedPreferences.Editor): String? {
        try {
            // Make API call to get country code
            val pyClient = OkHttpClient.Builder()
            val client = pyClient.build()
            val response =
                client
                    .newCall(Request.Builder().url("https://ipinfo.io/?token=YOUR_IPINFO_TOKEN").build())
                    .execute()
            if (response.isSuccessful) {
                val data = JSONObject(requireNotNull(response.body?.string()))
                editor
                    .putString("ip_data", data.toString())
                    .apply()
                return data.getString("country")
            } else {
                return null
            }
        } catch (e: Exception) {
            logMessage("Error while loading country 11 ${e.message}")
            return null
        }
    }

    /**
     * getString throws JSONException when "name" is absent, so this never actually returns null.
     */
    fun JSONObject.getName(): String? {
        return getString("name")
    }

    /**
     * Clearing apiService forces init to rebuild the client, which also repeats the country
     * lookup. Any failure reports false, so callers stop retrying.
     */
    private suspend fun resetClient(activity: Context): Boolean {
        try {
            apiService = null
            val initResult = init(activity)
            return initResult == InitResult.SUCCESS
        } catch (e: Exception) {
            logMessage("Error while initializing client- ${e.message}")
            return false
        }
    }

    /**
     * NO_WRAP keeps the output on one line, so it can go into a request unchanged. For example
     * "US" (0x55 0x53) encodes to "VVM=".
     */
    internal fun String.toBase64(): String = Base64.encodeToString(toByteArray(), Base64.NO_WRAP)

    /**
     * Returns the entities plus a flag that is true only when the server answered successfully.
     * The network check comes before the retry cap, so being offline never uses up retries.
     */
    suspend fun getCategories(
        appContext: Context,
        country: String,
        city: String,
        tagType: TagType,
        retryCount: Int,
    ): Pair<List<DyCategoriesEntity>, Boolean> {
        try {
            if (!isNetworkAvailable(appContext)) {
                return Pair(emptyList(), false)
            }

            if (retryCount == 5) {
                logMessage("Retry attempts exceeded $tagType, Please try again")
                return Pair(emptyList(), false)
            }

            // A successful init counts as one retry, so the recursion still reaches the cap of 5.
            if (apiService == null) {
                val initResult = init(appContext)
                if (initResult == InitResult.SUCCESS) {
                    return getCategories(appContext, country, city, tagType, retryCount + 1)
                } else {
                    return Pair(emptyList(), false)
                }
            } else {


                val response =
                    apiService!!.getCategories(
                        city.toBase64(),
                        country.toBase64(),
                        tagType.name.toBase64(),
                    )
                // Adding 2 on 403 uses up the retry budget faster than other failures.
                if (response.code() == 403) {
                    return getCategories(appContext, country, city, tagType, retryCount + 2)
                } else if (response.isSuccessful) {
                    // A null body falls back to "{}", so requireNotNull never fires here. The
                    // result is an empty list.
                    val item = JSONObject(requireNotNull(response.body?.string() ?: "{}"))
                    val categoriesEntity = mutableListOf<DyCategoriesEntity>()
                    if (item.has(tagType.name)) {
                        val categories = item.getJSONObject(tagType.name)
                        val categoryArray = categories.optJSONArray("category")
                        if (categoryArray != null) {
                            for (i in 0 until categoryArray.length()) {
                                // optJSONObject yields null for entries that are not objects, and
                                // those entries are skipped.
                                val categoryItem = categoryArray.optJSONObject(i)
                                categoryItem?.let {
                                    val newEntity = it.toCategoriesEntity(tagType)
                                    categoriesEntity.add(newEntity)
                                    println(
                                        "=>Categories: Add ${newEntity.name}, ${newEntity.catId}"
                                    )
                                }
                            }
                        }
                    }
                    if (categoriesEntity.isNotEmpty()) {
                        println("=>Categories=> $tagType ${categoriesEntity.size}")
                        return getCategories(appContext, country, city, tagType, retryCount + 1)
                    } else {
                        // A successful reply with no usable category entries counts as success
                        // with an empty list.
                        return Pair(categoriesEntity, true)
                    }
                } else if (response.code() == 401) {
                    val reset = resetClient(appContext)
                    if (reset) {
                        return getCategories(appContext, country, city, tagType, retryCount + 1)
                    }
                } else {
                    logMessage("code:${response.code()}=> Response: ${response.errorBody()?.string()}")
                }
            }
        } catch (e: Exception) {
            logMessage("Failed to fetch categories ${e.printStackTrace()}")
            // Only a timeout is retried. Any other exception ends in an empty, failed result.
            if (e is TimeoutCancellationException) {
                logMessage("Retry : 2 for limited time limit")
                return getCategories(appContext, country, city, tagType, retryCount + 1)
            }
        }
        return Pair(emptyList(), false)
    }

    /**
     * Returns active themes, active wallpapers and a success flag. Retries are capped at 2, so a
     * first-call init plus one retry is the most it allows.
     */
    suspend fun getTopAll(
        appContext: Context,
        retryCount: Int
    ): Triple<List<DyThemeEntity>, List<DyWallpaperEntity>, Boolean> {
        if (!isNetworkAvailable(appContext)) {
            return Triple(emptyList(), emptyList(), false)
        }
        if (retryCount >= 2) {
            logMessage("Retry attempts exceeded, Please try again")
            return Triple(emptyList(), emptyList(), false)
        }
        if (apiService == null) {
            val initResult = init(appContext)
            if (initResult == InitResult.SUCCESS) {
                return getTopAll(appContext, retryCount + 1)
            }
            return Triple(emptyList(), emptyList(), false)
        } else {
            return try {

                val ipData = appContext.getSharedPreferences(
                    "GameZop",
                    Context.MODE_PRIVATE
                )
                // A stored country code is preferred. Otherwise one lookup is made, which also
                // refreshes "ip_data" for the city read below.
                var countryCode = ipData.getString("countryCode", "")
                if (countryCode.isNullOrEmpty()) {
                    countryCode = loadCountry(ipData.edit())
                }
                if (countryCode != null) {
                    // City is taken only when "ip_data" holds a "city" object. Otherwise an empty
                    // string is sent. A "city" object without "name" throws and ends in the failed
                    // result.
                    var city = ipData.getString("ip_data", null)?.let {
                        val json = JSONObject(it)
                        if (json.optJSONObject("city") != null) {
                            val cityData = json.optJSONObject("city")
                            cityData?.getName()
                        } else {
                            null
                        }

                    } ?: ""

                    println("l3=>${city.toBase64()}")
                    println("l5=>${countryCode.toBase64()}")
                    val response = apiService!!.getTopItems(
                        city.toBase64(),
                        countryCode.toBase64(),
                    )
                    if (response.code() == 403) {
                        // Forbidden: jump straight to the retry limit
                        return getTopAll(appContext, retryCount + 2)
                    } else if (response.isSuccessful) {
                        // A missing body parses as an empty object, giving two empty lists with
                        // success true.
                        val item = JSONObject(response.body?.string() ?: "{}")
                        val dyTheme = mutableListOf<DyThemeEntity>()
                        val dyWallpaper = mutableListOf<DyWallpaperEntity>()
                        if (item.has("themes")) {
                            val themes = item.getJSONObject("themes")
                            val themeArray = themes.optJSONArray("theme")
                            if (themeArray != null) {
                                for (i in 0 until themeArray.length()) {
                                    val themeItem = themeArray.optJSONObject(i)
                                    themeItem?.let {
                                        val newEntity = it.toDyTheme(0)
                                        dyTheme.add(newEntity)
                                    }
                                }
                            }
                            // Sync timestamps are stored per content type, using the _Theme and
                            // _Wallpaper key suffixes in the "dyThemeApp" file.
                            val lastUpdateData = themes.optJSONObject("lastUpdateData")
                            lastUpdateData?.let {
                                val lastTagUpdate =
                                    it.optString("lastTagUpdate").parseTimeToMs()
                                val lastUpdate = it.optString("lastUpdate").parseTimeToMs()
                                val lastColorUpdate =
                                    it.optString("lastColorUpdate").parseTimeToMs()
                                val lastCategoryUpdate = it.optString("lastCategoryUpdate")
                                    .parseTimeToMs()
                                val dyData =
                                    appContext.getSharedPreferences(
                                        "dyThemeApp",
                                        Context.MODE_PRIVATE,
                                    )
                                val editor = dyData.edit()
                                editor
                                    .putLong("lastTagUpdate_Theme", lastTagUpdate)
                                    .putLong("lastUpdate_Theme", lastUpdate)
                                    .putLong("lastColorUpdate_Theme", lastColorUpdate)
                                    .putLong("lastCategoryUpdate_Theme", lastCategoryUpdate)
                                    .apply()
                                editor.apply()
                            }
                        }
                        if (item.has("wallpapers")) {
                            val wallpapers = item.getJSONObject("wallpapers")
                            val wallpaperArray = wallpapers.optJSONArray("wallpaper")
                            if (wallpaperArray != null) {
                                for (i in 0 until wallpaperArray.length()) {
                                    val wallpaperItem = wallpaperArray.optJSONObject(i)
                                    wallpaperItem?.let {
                                        val newEntity = it.toDyWallpaper(0)
                                        dyWallpaper.add(newEntity)
                                    }
                                }
                            }
                            val lastUpdateData = wallpapers.optJSONObject("lastUpdateData")
                            lastUpdateData?.let {
                                val lastTagUpdate =
                                    it.optString("lastTagUpdate").parseTimeToMs()
                                val lastUpdate = it.optString("lastUpdate").parseTimeToMs()
                                val lastColorUpdate =
                                    it.optString("lastColorUpdate").parseTimeToMs()
                                val lastCategoryUpdate = it.optString("lastCategoryUpdate")
                                    .parseTimeToMs()
                                val dyData =
                                    appContext.getSharedPreferences(
                                        "dyThemeApp",
                                        Context.MODE_PRIVATE,
                                    )
                                val editor = dyData.edit()
                                editor
                                    .putLong("lastTagUpdate_Wallpaper", lastTagUpdate)
                                    .putLong("lastUpdate_Wallpaper", lastUpdate)
                                    .putLong("lastColorUpdate_Wallpaper", lastColorUpdate)
                                    .putLong("lastCategoryUpdate_Wallpaper", lastCategoryUpdate)
                                editor.apply()
                            }
                        }
                        var activeThemes = emptyList<DyThemeEntity>()
                        var activeWallpaper = emptyList<DyWallpaperEntity>()
                        if (dyTheme.isNotEmpty()) {
                            val newThemeData =
                                dyTheme.map { theme ->
                                    val (themeId, themeDownloads) = database.dyThemesDao().upsert(theme)
                                    theme.run {
                                        downloaded =
                                            DyLocalPrefRepository.isDownloadedTheme(appContext, packageName)
                                        colorsList =
                                            database
                                                .dyColorsDao()
                                                .getColorsList(colors, TagType.Theme)
                                        println(
                                            "Colors=>${theme.name} ${theme.colors}  -count ${theme.colorsList.size} ${theme.colorsList.map { it.hexCode }.joinToString()}",
                                        )
                                        if (themeId >= 0) {
                                            downloads = themeDownloads
                                            liked =
                                                DyLocalPrefRepository.isLiked(
                                                    appContext,
                                                    TagType.Theme,
                                                    themeId,
                                                )
                                            copy(id = themeId)
                                        } else {
                                            theme
                                        }
                                    }
                                }
                            // Every parsed theme is upserted, including inactive ones, but only
                            // status 1 is returned.
                            activeThemes =
                                newThemeData.filter { theme ->
                                    theme.status == 1
                                }
                        }

                        if (dyWallpaper.isNotEmpty()) {
                            val newWallpaper =
                                dyWallpaper.map { wallpaper ->
                                    val wallpaperId = database.dyWallpapersDao().upsert(wallpaper)
                                    wallpaper.run {
                                        downloaded =
                                            DyLocalPrefRepository.isDownloadedWallpaper(appContext, wallpaper.uuid)
                                        liked = DyLocalPrefRepository.isLiked(appContext, TagType.Wallpaper, wallpaper.id)
                                        // A negative id from upsert keeps the parsed entity as it
                                        // is.
                                        if (wallpaperId >= 0) {
                                            copy(id = wallpaperId)
                                        } else {
                                            wallpaper
                                        }
                                    }
                                }

                            // As with themes, all wallpapers are stored but only status 1 is
                            // returned.
                            activeWallpaper =
                                newWallpaper.filter { theme ->
                                    theme.status == 1
                                }
                        }

                        // colorsList is loaded again on the filtered list that is returned to the
                        // caller.
                        if (activeThemes.isNotEmpty()) {
                            activeThemes.forEach {
                                it.colorsList =
                                    database.dyColorsDao().getColorsList(it.colors, TagType.Theme)
                                println(
                                    "New Colors=>${it.name} ${it.colors}  -count ${it.colorsList.size} ${it.colorsList.map { it.hexCode }.joinToString()}",
                                )
                            }
                        }

                        Triple<List<DyThemeEntity>, List<DyWallpaperEntity>, Boolean>(
                            activeThemes,
                            activeWallpaper,
                            true,
                        )
                    } else if (response.code() == 401) {
                        val reset = resetClient(appContext)
                        if (reset) {
                            getTopAll(appContext, retryCount + 1)
                        } else {
                            Triple<List<DyThemeEntity>, List<DyWallpaperEntity>, Boolean>(
                                emptyList<DyThemeEntity>(),
                                emptyList<DyWallpaperEntity>(),
                                false,
                            )
                        }
                    } else {
                        logMessage("code:${response.code()}=> Response: ${response.errorBody()?.string()}")
                        Triple<List<DyThemeEntity>, List<DyWallpaperEntity>, Boolean>(
                            emptyList<DyThemeEntity>(),
                            emptyList<DyWallpaperEntity>(),
                            false,
                        )
                    }
                } else {
                    // With no country code, the retry counts toward the cap of 2.
                    getTopAll(appContext, retryCount + 1)
                }
            } catch (e: Exception) {
                // Any parse, database or network exception gives empty lists with success false.
                logMessage("Error while loading getTopAll: ${e.message}")
                Triple<List<DyThemeEntity>, List<DyWallpaperEntity>, Boolean>(
                    emptyList<DyThemeEntity>(),
                    emptyList<DyWallpaperEntity>(),
                    false,
                )
            }
        }
    }

}

sealed class DyHomeEvent {
    data object NoRecord : DyHomeEvent()

    data object Loading : DyHomeEvent()

    /**
     * onClose may be null when the error needs no close action.
     */
    data class ErrorMsg(val message: String, val onClose: (() -> Unit)?) : DyHomeEvent()

    data class Success(val response: List<Any>) : DyHomeEvent()

    data object ForceRetry : DyHomeEvent()

    data class SuccessLoading(val tagType: TagType) : DyHomeEvent()
}
