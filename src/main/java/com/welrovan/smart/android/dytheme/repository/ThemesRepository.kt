/*
 * Synchronizes themes from a remote JSON index into the local database and reports them to a
 * listener. loadThemes downloads the index, or replays the stored themes when offline, and
 * handleResponse turns its sources list into a list of SourceEntity that loopNext walks one index
 * at a time. A deleted source has its themes disabled. A live source is served from the database
 * when its stored timestamp is not older; otherwise insertOrUpdateThemes downloads and upserts its
 * themes and writes a cache file. The tag, color and category maps are singleton state shared
 * across these calls, filled lazily and cleared when the walk ends.
 */
package com.welrovan.smart.android.dytheme.repository

import android.content.Context

import com.welrovan.smart.android.BuildConfig
import com.welrovan.smart.android.core.utils.ThemeUtils
import com.welrovan.smart.android.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.db.entity.SourceEntity
import com.welrovan.smart.android.dytheme.utils.isNetworkAvailable
import com.welrovan.smart.android.dytheme.utils.toListUpper
import com.welrovan.smart.android.dytheme.utils.toPlayTheme

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

object ThemesRepository {

    /**
     * Computed on each read by appending the index file name to the configured domain.
     */
    val URL get() =
        BuildConfig.DY_DOMAIN + "result_main.json"

    /**
     * These three maps key uppercased names to database ids. insertOrUpdateThemes fills each one
     * lazily, and loopNext clears them after the last source, so the next sync reads them fresh.
     */
    private val allTags: MutableMap<String, Int> = mutableMapOf()
    private val allColors: MutableMap<String, Int> = mutableMapOf()
    private val allCategories: MutableMap<String, Int> = mutableMapOf()

    suspend fun loadThemes(
        context: Context,
        db: DyThemesDatabase,
        listener: IThemeSyncListener
    ) {
        try {

            // When offline, every stored theme is delivered in a single onAdded call, followed by
            // onSuccess.
            if (context.isNetworkAvailable()) {

                val url = java.net.URL(URL)

                val text = url.readBytes()
                // Kotlin's String(ByteArray) decodes the bytes as UTF-8.
                val serverResponse = String(text)

                handleResponse(context, db, serverResponse, listener)

            } else {

                val themes = db.dyThemesDao().getAllPlayThemes()

                listener.onAdded(themes)
                listener.onSuccess()
            }
        } catch (e: Exception) {
            // Exceptions rethrown from listener callbacks deeper in the walk are normally caught
            // by handleResponse first, so this mainly catches network and read failures.
            listener.onError("Error loading data: ${e.message}")
        }
    }

    private suspend fun handleResponse(
        context: Context,
        db: DyThemesDatabase,
        serverResponse: String?,
        listener: IThemeSyncListener
    ) {
        // A null or empty body ends the sync with onError and without onSuccess.
        if (serverResponse.isNullOrEmpty()) {
            listener.onError("Empty response from server")
            return
        }

        try {
            val jsonObject = JSONObject(serverResponse)

            val sources: MutableList<SourceEntity> = mutableListOf()

            // optJSONArray returns null when the key is missing or is not an array, so loopNext
            // starts at index 0 of an empty list and reports success straight away.
            val json_sources = jsonObject.optJSONArray("sources")

            if (json_sources != null) {
                for (i in 0 until json_sources.length()) {
                    val source = json_sources.getJSONObject(i)
                    if (source != null) {
                        sources.add(SourceEntity.fromJson(source))
                    }
                }
            }

            loopNext(context, db, sources, 0, listener)
        } catch (e: Exception) {
            listener.onError("Error handling response: ${e.message}")
        }
    }

    /**
     * Recursive walk over sources. A live source continues the walk from inside loadThemesNext's
     * callback, so the stack depth grows with the source count. For example, with [A deleted, B
     * live]: A's themes are disabled, B is loaded, onAdded is sent for B, index 2 clears the maps,
     * and onSuccess fires.
     */
    private suspend fun loopNext(
        context: Context,
        db: DyThemesDatabase,
        sources: List<SourceEntity>,
        index: Int,
        listener: IThemeSyncListener
    ) {
        if (index >= sources.size) {
            logMessage("All links loaded Time to end loop ")

            allColors.clear()
            allTags.clear()
            allCategories.clear()

            listener.onSuccess()
            return
        }

        val entity = sources[index]

        if (entity.deleted) {

            deleteSource(db, entity)

            loopNext(context, db, sources, index + 1, listener)

        } else {

            // Deleted sources get no onAdded call; each live source gets exactly one, even when
            // its load fails.
            loadThemesNext(context, db, entity) { themes: List<DyThemeEntity>, commit: Boolean ->

                listener.onAdded(themes)

                loopNext(context, db, sources, index + 1, listener)
            }
        }
    }

    private suspend fun loadThemesNext(
        context: Context,
        db: DyThemesDatabase,
        entity: SourceEntity,
        callback: suspend (List<DyThemeEntity>, Boolean) -> Unit
    ) {
        // Set once the callback runs, so a failure inside it is not reported a second time.
        var reported = false
        try {

            val storedSource = db.sourceDao().getSourceByUrl(entity.url)

            val db_lastUpdateTime = storedSource?.lastUpdateTime
            val web_lastUpdateTime = entity.lastUpdateTime

            logMessage("Time=> db:$db_lastUpdateTime ,web:$web_lastUpdateTime")

            // Download only when the remote timestamp is newer. For example, stored 100 and remote
            // 100 reuses the database; stored 100 and remote 101 fetches the source again.
            if (storedSource != null && storedSource.lastUpdateTime >= entity.lastUpdateTime) {

                val themes = db.dyThemesDao().getAllPlayThemesBySource(storedSource.id)

                reported = true
                callback.invoke(themes, false)

            } else {

                // The blocking URL read is moved onto the IO dispatcher.
                val serverResponse = withContext(Dispatchers.IO) {

                    val url = java.net.URL(entity.url)

                    val text = url.readBytes()

                    String(text)
                }

                val json = JSONObject(serverResponse);

                val themes = insertOrUpdateThemes(context, db, json, entity)

                reported = true
                callback.invoke(themes, true)
            }

        } catch (e: Exception) {
            // Once the callback has run, any exception comes from the listener or from the rest of
            // the walk. Catching it here would call the callback a second time and rerun the
            // remaining sources.
            if (reported) throw e

            logMessage("Error while loading themes from ${entity.url} \n ${e.message} ")

            // A failed source still advances the walk, reporting an empty list.
            callback.invoke(emptyList<DyThemeEntity>(), false)
        }
    }

    /**
     * Does nothing when the source was never stored. The source row is marked deleted with a zero
     * count only when at least one theme row was disabled.
     */
    private suspend fun deleteSource(db: DyThemesDatabase, source: SourceEntity) {
        val storedSource = db.sourceDao().getSourceByUrl(source.url)

        if (storedSource == null) {
            return
        }

        val affected = db.dyThemesDao().disableBySource(storedSource.id)

        logMessage("disabled themes of source: ${storedSource.url} affected rows: $affected")

        if (affected <= 0) {
            return
        }

        storedSource.apply {
            count = 0
            deleted = true
        }

        db.sourceDao().updateSource(storedSource)

        logMessage("Mark source to deleted in db: ${storedSource.id}")
    }

    /**
     * Resolves each theme's tag names against the three maps, then upserts the theme and collects
     * what the DAO returns. It also writes the themes as cache JSON and finally saves the source
     * row with its count.
     */
    private suspend fun insertOrUpdateThemes(
        context: Context,
        db: DyThemesDatabase,
        json: JSONObject,
        source: SourceEntity
    ): List<DyThemeEntity> {

        val themes = mutableListOf<DyThemeEntity>()

        try {

            if (allColors.isEmpty()) {
                allColors.putAll(db.dyColorsDao().getColors(TagType.Theme)
                    .associate {
                        it.name.uppercase() to it.colorId
                    }
                    .toSortedMap()
                )
            }

            if (allTags.isEmpty()) {
                allTags.putAll(db.dyTagsDao().getTags(TagType.Theme)
                    .associate {
                        it.name.uppercase() to it.tagId
                    }
                    .toSortedMap()
                )
            }

            if (allCategories.isEmpty()) {
                allCategories.putAll(
                    db.dyCategoriesDao().getCategories(TagType.Theme)
                        .associate {
                            it.name.uppercase() to it.categoryId
                        }
                        .toSortedMap()
                )
            }

            val dao = db.dyThemesDao()

            val json_themes = json.optJSONArray("themes")

            val json_array = JSONArray()


            if (json_themes != null) {

                for (i in 0 until json_themes.length()) {

                    val item = json_themes.getJSONObject(i)

                    if (item == null) {
                        continue
                    }

                    val json_tags = item.optJSONArray("tags");

                    var entity: DyThemeEntity

                    val tags: List<String> = json_tags?.toListUpper() ?: emptyList()

                    if (tags.isEmpty()) {
                        entity = item.toPlayTheme(source)
                    } else {

                        // Names found in no map are dropped, and one name can match several maps.
                        // For example, tags ["RED", "NATURE"] with RED known only as a color give
                        // a single color id and empty tag and category lists.
                        val tag_ids = tags.mapNotNull {
                            allTags[it]
                        }


                        val category_ids = tags.mapNotNull {
                            allCategories[it]
                        }


                        val color_ids = tags.mapNotNull {
                            allColors[it]
                        }

                        logMessage(
                            "Tags of ${item.getString("name")}, ${
                                tags.joinToString(
                                    ", "
                                )
                            }, TI:${tag_ids.joinToString(", ")}, CTI: ${
                                category_ids.joinToString(", ")
                            }, CLI: ${color_ids.joinToString(", ")}"
                        )

                        entity = item.toPlayTheme(source, tag_ids, category_ids, color_ids)
                    }

                    // The cache entry keeps the uppercased tag names next to the entity's own
                    // fields.
                    json_array.put(entity.toJSon(tags))
                    themes.add(dao.insertOrUpdate(entity))
                }
            }

            // A cache-write failure is caught here, so the source row below is still saved.
            try {

                val parts = source.url.split("/")

                val fileName = parts[parts.size - 1]

                logMessage("FileName = $fileName")

                // The child path's leading slash still resolves inside cacheDir.
                val root = File(context.cacheDir, "/.cmm_launcher")

                if (!root.exists()) {
                    root.mkdirs()
                }

                val cache = File(root, fileName)

                val write = JSONObject().put("themes", json_array)

                ThemeUtils.get().writeToFile(cache, write.toString(2))

            } catch (e: Exception) {
                e.printStackTrace()
            }

            // The source row, including its new timestamp, is saved only after its themes are
            // upserted. The next sync then skips this source unless the remote timestamp moves
            // ahead.
            source.count = themes.size
            db.sourceDao().insertOrUpdate(source)

        } catch (e: Exception) {

        }

        // Any earlier failure is swallowed, and the themes upserted so far are returned. If the
        // failure came before the source row was saved, the next sync downloads this source again.
        return themes;
    }

    private fun logMessage(message: String) {
        // Logging is disabled.
    }

    /**
     * Callbacks receive per-source theme lists, an error message, or the final completion signal.
     */
    interface IThemeSyncListener {
        suspend fun onAdded(themes: List<DyThemeEntity>?)
        suspend fun onError(message: String)
        suspend fun onSuccess()
    }
}
