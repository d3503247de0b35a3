package com.welrovan.smart.android.dytheme.api

import android.content.Context
import com.google.android.gms.tasks.Task
import com.welrovan.smart.android.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.entity.DyCategoryEntity
import com.welrovan.smart.android.dytheme.db.entity.DyColorsEntity
import com.welrovan.smart.android.dytheme.db.entity.DyTagsEntity
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.dytheme.utils.toCreatedTime
import com.welrovan.smart.android.dytheme.utils.toTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject

object DyApiService {

    private lateinit var database: DyThemesDatabase
    private var initializing: Boolean = false

    /**
     * Insert Master Data
     *
     */
    suspend inline fun insertMaster(
        database: DyThemesDatabase,
        categoriesArr: JSONArray,
        tagsArr: JSONArray,
        colorsArr: JSONArray,
        tagType: TagType
    ) {
        if (categoriesArr.length() > 0) {
            // This reads from the database passed as a parameter, which shadows the object's own
            // field.
            val categories = database.dyCategoriesDao()
            for (index in 0 until categoriesArr.length()) {
                val obj = categoriesArr.optJSONObject(index)
                val id = obj.optInt("id")
                val name = obj.optString("name")
                val imgPath = obj.optString("imagePath")
                val createdAt = obj.toTime()
                val updatedAt = obj.toCreatedTime()
                // A missing status counts as active, so the stored count is -1 only when status is
                // explicitly false. For example, {"count":12} stores 12, while
                // {"status":false,"count":12} stores -1.
                val count = if (obj.optBoolean("status", true))
                    obj.optInt("count") else -1
                val category = DyCategoryEntity(
                    id = id,
                    name = name,
                    imagePath = imgPath,
                    createdAt = createdAt,
                    updatedAt = updatedAt,
                    count = count,
                    type = tagType
                )
                categories.upsert(category)
            }
        }

        // Tags follow the same status and count rule as categories.
        if (tagsArr.length() > 0) {
            val tags = database.dyTagsDao()
            for (index in 0 until tagsArr.length()) {
                val obj = tagsArr.optJSONObject(index)
                val id = obj.optInt("id")
                val name = obj.optString("name")
                val createdAt = obj.toTime()
                val updatedAt = obj.toCreatedTime()
                val count = if (obj.optBoolean("status", true))
                    obj.optInt("count") else -1
                val tag = DyTagsEntity(
                    id = id,
                    name = name,
                    createdAt = createdAt,
                    updatedAt = updatedAt,
                    count = count,
                    type = tagType
                )
                tags.upsert(tag)
            }
        }

        // Colors follow the same status and count rule as categories.
        if (colorsArr.length() > 0) {
            val colors = database.dyColorsDao()
            for (index in 0 until colorsArr.length()) {
                val obj = colorsArr.optJSONObject(index)
                val id = obj.optInt("id")
                val name = obj.optString("name")
                val hexCode = obj.optString("hexCode")
                val createdAt = obj.toTime()
                val updatedAt = obj.toCreatedTime()
                val count = if (obj.optBoolean("status", true))
                    obj.optInt("count") else -1
                val color = DyColorsEntity(
                    id = id,
                    name = name,
                    hexCode = hexCode,
                    createdAt = createdAt,
                    updatedAt = updatedAt,
                    count = count,
                    type = tagType
                )
                colors.upsert(color)
            }
        }
    }

    /**
     * Insert Wallpapers into database
     *
     */
    private suspend inline fun insertWallpapers(
        context: Context,
        list: List<DyWallpaperEntity>
    ): List<DyWallpaperEntity> {
        // The database field must be assigned before this runs. Otherwise Kotlin throws
        // UninitializedPropertyAccessException.
        val wallpapersDao = database.dyWallpapersDao()
        val insertedList: MutableList<DyWallpaperEntity> = mutableListOf()
        for (wallpaper in list) {
            val rowId = wallpapersDao.upsert(wallpaper)
            wallpaper.downloaded = DyLocalPrefRepository.isDownloadedWallpaper(context, wallpaper.uuid)
            wallpaper.liked = DyLocalPrefRepository.isLiked(context, TagType.Wallpaper, wallpaper.id)
            // A non-negative row id replaces the entity's id in the returned copy. Otherwise the
            // input entity is returned with its own id.
            if (rowId >= 0) {
                insertedList.add(wallpaper.copy(id = rowId.toInt()))
            } else {
                insertedList.add(wallpaper)
            }
        }
        // Every wallpaper is upserted, but only rows with status 1 are returned to the caller.
        return insertedList.filter { it.status == 1 }.toList()
    }

    /**
     * Insert Themes into database
     *
     */
    private suspend inline fun insertThemes(
        context: Context,
        list: List<DyThemeEntity>
    ): List<DyThemeEntity> {
        val themesDao = database.dyThemesDao()
        val insertedList: MutableList<DyThemeEntity> = mutableListOf()
        for (theme in list) {
            // The upsert result pairs a row id with a download count. The count is applied only
            // when the row id is non-negative.
            val (rowId, downloads) = themesDao.upsert(theme)
            theme.downloaded = DyLocalPrefRepository.isDownloadedTheme(context, theme.packageName)
            if (rowId >= 0) {
                theme.downloads = downloads
                // For themes, liked is looked up by the returned row id. Wallpapers use their own
                // id instead.
                theme.liked = DyLocalPrefRepository.isLiked(context, TagType.Theme, rowId.toInt())
                insertedList.add(theme.copy(id = rowId.toInt()))
            } else {
                insertedList.add(theme)
            }
        }
        return insertedList.filter { it.status == 1 }.toList()
    }

    /**
     * Insert top Themes into database, loading their colors
     *
     */
    private suspend inline fun insertTopThemes(
        context: Context,
        list: List<DyThemeEntity>
    ): List<DyThemeEntity> {
        val themesDao = database.dyThemesDao()
        val insertedList: MutableList<DyThemeEntity> = mutableListOf()
        for (theme in list) {
            val (rowId, downloads) = themesDao.upsert(theme)
            theme.downloaded = DyLocalPrefRepository.isDownloadedTheme(context, theme.packageName)
            // Colors are loaded for every theme before the status filter, so filtered-out themes
            // are queried too.
            theme.colorsList = database.dyColorsDao().getColorsList(theme.colors, TagType.Theme)
            println("Colors=>${theme.name} ${theme.colors} " +
                    " -count ${theme.colorsList.size} ${theme.colorsList.map { it.hexCode }.joinToString() }")
            if (rowId >= 0) {
                theme.downloads = downloads
                theme.liked = DyLocalPrefRepository.isLiked(context, TagType.Theme, rowId.toInt())
                insertedList.add(theme.copy(id = rowId.toInt()))
            } else {
                insertedList.add(theme)
            }
        }
        return insertedList.filter { it.status == 1 }.toList()
    }

    /**
     * Dispose data
     *
     */
    fun dispose() {
        // Only the flag is reset here. The database reference is kept.
        initializing = false
    }

    /**
     * This turns a Task into a suspending call that resumes once, with the success value or the
     * failure exception.
     */
    private suspend fun <T> Task<T>.await(): T = suspendCoroutine { cont ->
        this.addOnSuccessListener { cont.resume(it) }
        this.addOnFailureListener { cont.resumeWithException(it) }
    }

    /**
     * The blocking OkHttp call runs on the IO dispatcher, so callers may invoke this from the main
     * thread.
     */
    suspend fun execute(
        urlStr: String,
        method: String = "GET",
        headers: Map<String, String> = emptyMap(),
        bodyParams: Map<String, String> = emptyMap()
    ): ResponseBody = withContext(Dispatchers.IO) {
        // GET requests carry no body; other methods send the params as a form
        val requestBody = if (method == "GET") null else FormBody.Builder().apply {
            bodyParams.forEach { (key, value) -> add(key, value) }
        }.build()
        // addHeader appends values rather than replacing them. Because the map holds one value per
        // key, each header name is sent once.
        val request = Request.Builder()
            .url(urlStr)
            .apply { headers.forEach { (key, value) -> addHeader(key, value) } }
            .method(method, requestBody)
            .build()
        // The caller receives the open response body and must close it so OkHttp can release the
        // connection.
        OkHttpClient().newCall(request).execute().body!!
    }

    internal fun logMessage(message: String, print: Boolean = false) {
    }

}

typealias OnSuccessHandler<T> = (data: T) -> Unit
typealias OnSuccessEffectHandler = (response: ResponseBody) -> Unit
typealias OnSuccessEffectHandler2 = (response: JSONObject?) -> Unit
typealias OnSuccessEffectHandler3 = (response: JSONArray?) -> Unit
typealias OnFailureHandler = (code: Int, message: String?) -> Unit
typealias OnFailureHandler2 = (code: Int, reason: Throwable?) -> Unit
typealias OnSuccessEffectHandlerPacks = (version: Long) -> Unit
