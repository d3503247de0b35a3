/*
 * Keeps the store's data in one SQLite file across four tables, with one DAO per entity kind built
 * as an inner class that shares the helper's private replace, query and latest functions. Themes
 * and wallpapers are written whole as Gson JSON in the data column, beside copies of the fields
 * used in WHERE and ORDER BY; reads rebuild each entity from the JSON alone. Categories, tags and
 * colours share one masters table, told apart by a kind string. getDatabase hands out a single
 * instance per application context, and every call runs synchronously on the caller's thread.
 */
package com.welrovan.smart.android.dytheme.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.google.gson.Gson
import com.welrovan.smart.android.dytheme.db.entity.DyCategoryEntity
import com.welrovan.smart.android.dytheme.db.entity.DyColorsEntity
import com.welrovan.smart.android.dytheme.db.entity.DyTagsEntity
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.dytheme.db.entity.SourceEntity

/**
 * The theme store's local data: themes and wallpapers (the entity as JSON beside the columns that
 * are queried), the master rows (categories, tags, colours) of each content type, and the sources
 * of Play Store themes.
 */
class DyThemesDatabase private constructor(private val context: Context) :
    SQLiteOpenHelper(context, "dy_themes.db", null, 1) {

    private val gson = Gson()

    override fun onCreate(db: SQLiteDatabase) {
        // Keyed by uuid rather than id because Play Store themes all carry id 0.
        db.execSQL("CREATE TABLE themes(uuid TEXT PRIMARY KEY, id INTEGER, theme_type TEXT, source_id INTEGER, status INTEGER, updated_at INTEGER, listed INTEGER, data TEXT)")
        db.execSQL("CREATE TABLE wallpapers(id INTEGER PRIMARY KEY, status INTEGER, updated_at INTEGER, listed INTEGER, data TEXT)")
        // The composite key lets the same server id exist once per kind and content type, for
        // example colour 5 for Theme and colour 5 for Wallpaper.
        db.execSQL("CREATE TABLE masters(kind TEXT, remote_id INTEGER, tag_type TEXT, name TEXT, extra TEXT, updated_at INTEGER, created_at INTEGER, count INTEGER, PRIMARY KEY(kind, remote_id, tag_type))")
        db.execSQL("CREATE TABLE sources(id INTEGER PRIMARY KEY, url TEXT, last_update_time INTEGER, deleted INTEGER, count INTEGER)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * CONFLICT_REPLACE deletes any row with the same key and inserts the new one. The result is
     * the new row id, or -1 when the insert fails, which the upserts test with >= 0.
     */
    private fun replace(table: String, values: ContentValues) =
        writableDatabase.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE)

    /**
     * Passes null columns, so every column comes back in table order; use closes the cursor after
     * all rows are mapped.
     */
    private fun <T> query(table: String, where: String, args: Array<String>, order: String?, row: (Cursor) -> T): List<T> =
        readableDatabase.query(table, null, where, args, null, null, order).use { c ->
            buildList { while (c.moveToNext()) add(row(c)) }
        }

    /**
     * Reads the first column of the first row as a Long. MAX over no matching rows still returns
     * one row holding NULL, which becomes null here, as does an empty result.
     */
    private fun latest(sql: String, vararg args: String): Long? =
        readableDatabase.rawQuery(sql, args).use { c -> if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else null }

    /** An item once read from the paged list stays marked as such. */
    private fun listed(table: String, key: String, value: String) =
        (latest("SELECT listed FROM $table WHERE $key = ?", value) ?: 0L).toInt()

    /**
     * Only the data column is read, so an entity's fields come wholly from its JSON.
     */
    private fun <T> data(c: Cursor, cls: Class<T>): T = gson.fromJson(c.getString(c.getColumnIndexOrThrow("data")), cls)

    /**
     * Each DAO is created once per helper and is an inner class, so it works on this helper's
     * database.
     */
    private val themesDao = DyThemesDao()
    private val wallpapersDao = DyWallpapersDao()
    private val colorsDao = DyColorsDao()
    private val tagsDao = DyTagsDao()
    private val categoriesDao = DyCategoriesDao()
    private val sourceDao = SourceDao()

    fun dyThemesDao() = themesDao
    fun dyWallpapersDao() = wallpapersDao
    fun dyColorsDao() = colorsDao
    fun dyTagsDao() = tagsDao
    fun dyCategoriesDao() = categoriesDao
    fun sourceDao() = sourceDao

    inner class DyThemesDao {
        private val play = ThemeType.PlayStore.name

        /** Stores the theme and returns its id and download count, (-1, 0) when it was not written. */
        fun upsert(theme: DyThemeEntity): Pair<Int, Int> =
            if (write(theme) >= 0) Pair(theme.id, theme.downloads) else Pair(-1, 0)

        /**
         * Writes the theme and returns the same instance whatever the write's outcome.
         */
        fun insertOrUpdate(theme: DyThemeEntity): DyThemeEntity {
            write(theme)
            return theme
        }

        /**
         * The table's listed value never goes back from 1 to 0: with a stored 1 and theme.listed
         * 0, maxOf gives 1. The JSON in data still holds the entity's own listed value.
         */
        private fun write(theme: DyThemeEntity) = replace("themes", ContentValues().apply {
            put("uuid", theme.uuid); put("id", theme.id); put("theme_type", theme.themeType.name)
            put("source_id", theme.sourceId); put("status", theme.status); put("updated_at", theme.updatedAt)
            put("listed", maxOf(theme.listed, listed("themes", "uuid", theme.uuid))); put("data", gson.toJson(theme))
        })

        /**
         * All theme lists come newest first by updated_at.
         */
        private fun list(where: String, vararg args: String) =
            query("themes", where, arrayOf(*args), "updated_at DESC") { data(it, DyThemeEntity::class.java) }

        /**
         * status 1 marks an active theme; disableBySource rewrites matching themes with status 0.
         */
        fun getAllPlayThemes() = list("theme_type = ? AND status = 1", play)

        fun getAllPlayThemesBySource(sourceId: Int) = list("theme_type = ? AND status = 1 AND source_id = ?", play, sourceId.toString())

        /** Takes the themes of a source off the store; returns how many were active. */
        fun disableBySource(sourceId: Int): Int =
            getAllPlayThemesBySource(sourceId).onEach { insertOrUpdate(it.copy(status = 0)) }.size

        /** The store's own themes kept from earlier loads, newest first. */
        fun getLocalThemes() = list("theme_type = ? AND status = 1", ThemeType.Dynamic.name)

        /** The newest time among the themes read from the paged list. */
        fun getLatestTime() = latest("SELECT MAX(updated_at) FROM themes WHERE listed = 1")
    }

    inner class DyWallpapersDao {
        /**
         * Returns the wallpaper's id, or -1 when the row could not be written.
         */
        fun upsert(wallpaper: DyWallpaperEntity): Int {
            val row = replace("wallpapers", ContentValues().apply {
                put("id", wallpaper.id); put("status", wallpaper.status); put("updated_at", wallpaper.updatedAt)
                // Follows the same listed rule as themes, looked up by id as text.
                put("listed", maxOf(wallpaper.listed, listed("wallpapers", "id", wallpaper.id.toString()))); put("data", gson.toJson(wallpaper))
            })
            return if (row >= 0) wallpaper.id else -1
        }

        fun getLocalWallpapers() =
            query("wallpapers", "status = 1", arrayOf(), "updated_at DESC") { data(it, DyWallpaperEntity::class.java) }

        fun getLatestTime() = latest("SELECT MAX(updated_at) FROM wallpapers WHERE listed = 1")
    }

    /** Master rows of one kind, keyed by the server id and the content type. */
    abstract inner class MasterDao<T>(private val kind: String) {
        protected abstract fun row(c: Cursor): T

        /**
         * extra holds the colour's hexCode, the category's imagePath, or an empty string for tags.
         */
        protected fun put(id: Int, name: String, extra: String, updatedAt: Long, createdAt: Long, count: Int, tagType: TagType) {
            replace("masters", ContentValues().apply {
                put("kind", kind); put("remote_id", id); put("tag_type", tagType.name); put("name", name)
                put("extra", extra); put("updated_at", updatedAt); put("created_at", createdAt); put("count", count)
            })
        }

        /**
         * Null when the kind has no rows for this content type; DyThemesRepository treats a null
         * Theme colour time as a fresh install and seeds the masters from the assets.
         */
        protected fun latestTime(tagType: TagType) =
            latest("SELECT MAX(updated_at) FROM masters WHERE kind = ? AND tag_type = ?", kind, tagType.name)

        /**
         * Updates only an existing row; when no row matches the key, nothing is inserted.
         */
        protected fun setCount(id: Int, count: Int, tagType: TagType) {
            writableDatabase.update("masters", ContentValues().apply { put("count", count) },
                "kind = ? AND remote_id = ? AND tag_type = ?", arrayOf(kind, id.toString(), tagType.name))
        }

        /**
         * Each id becomes a bound placeholder: ids ["3", "7"] give " AND remote_id IN (?,?)" with
         * args kind, tag type, "3", "7". An empty list gives IN (), which SQLite matches against
         * nothing. Rows come back ordered by name.
         */
        protected fun list(tagType: TagType, ids: List<String>? = null): List<T> {
            val inIds = ids?.let { " AND remote_id IN (" + it.joinToString(",") { "?" } + ")" } ?: ""
            return query("masters", "kind = ? AND tag_type = ?$inIds", arrayOf(kind, tagType.name) + (ids ?: emptyList()), "name", ::row)
        }

        protected fun Cursor.int(name: String) = getInt(getColumnIndexOrThrow(name))
        protected fun Cursor.long(name: String) = getLong(getColumnIndexOrThrow(name))
        /**
         * NULL text reads as an empty string.
         */
        protected fun Cursor.text(name: String) = getString(getColumnIndexOrThrow(name)) ?: ""
        /**
         * Throws IllegalArgumentException if the stored tag_type is not a TagType name.
         */
        protected fun Cursor.type() = TagType.valueOf(text("tag_type"))
    }

    inner class DyColorsDao : MasterDao<DyColorsEntity>("color") {
        override fun row(c: Cursor) = with(c) {
            DyColorsEntity(int("remote_id"), text("name"), text("extra"), long("updated_at"), long("created_at"), int("count"), type())
        }

        fun upsert(e: DyColorsEntity) = put(e.colorId, e.name, e.hexCode, e.updatedAt, e.createdAt, e.count, e.tagType)
        fun getLatestTimeColors(tagType: TagType) = latestTime(tagType)
        fun updateCount(id: Int, count: Int, tagType: TagType) = setCount(id, count, tagType)
        fun getColors(tagType: TagType) = list(tagType)

        /** The colours whose ids are listed, comma separated, in colors. */
        fun getColorsList(colors: String, tagType: TagType) =
            list(tagType, colors.split(",").map { it.trim() }.filter { it.isNotEmpty() })
    }

    inner class DyTagsDao : MasterDao<DyTagsEntity>("tag") {
        override fun row(c: Cursor) = with(c) {
            DyTagsEntity(int("remote_id"), text("name"), long("updated_at"), long("created_at"), int("count"), type())
        }

        fun upsert(e: DyTagsEntity) = put(e.tagId, e.name, "", e.updatedAt, e.createdAt, e.count, e.tagType)
        fun getLatestTimeTags(tagType: TagType) = latestTime(tagType)
        fun updateCount(id: Int, count: Int, tagType: TagType) = setCount(id, count, tagType)
        fun getTags(tagType: TagType) = list(tagType)
    }

    inner class DyCategoriesDao : MasterDao<DyCategoryEntity>("category") {
        override fun row(c: Cursor) = with(c) {
            DyCategoryEntity(int("remote_id"), text("name"), text("extra"), long("updated_at"), long("created_at"), int("count"), type())
        }

        fun upsert(e: DyCategoryEntity) = put(e.categoryId, e.name, e.imagePath, e.updatedAt, e.createdAt, e.count, e.tagType)
        fun getLatestTimeCategory(tagType: TagType) = latestTime(tagType)
        fun updateCategoryCount(id: Int, count: Int, tagType: TagType) = setCount(id, count, tagType)
        fun getCategories(tagType: TagType) = list(tagType)
    }

    inner class SourceDao {
        /**
         * Reads columns by position, relying on the create order id, url, last_update_time,
         * deleted, count; deleted is stored as 1 or 0.
         */
        fun getSourceByUrl(url: String): SourceEntity? = query("sources", "url = ?", arrayOf(url), null) {
            SourceEntity(it.getInt(0), it.getString(1), it.getLong(2), it.getInt(3) == 1, it.getInt(4))
        }.firstOrNull()

        fun insertOrUpdate(source: SourceEntity) {
            replace("sources", ContentValues().apply {
                put("id", source.id); put("url", source.url); put("last_update_time", source.lastUpdateTime)
                put("deleted", if (source.deleted) 1 else 0); put("count", source.count)
            })
        }

        /**
         * Does the same full-row replace as insertOrUpdate.
         */
        fun updateSource(source: SourceEntity) = insertOrUpdate(source)
    }

    companion object {
        /**
         * Set and read only inside the synchronized getDatabase.
         */
        private var instance: DyThemesDatabase? = null

        /** One database per application. */
        @Synchronized
        fun getDatabase(context: Context): DyThemesDatabase {
            val app = context.applicationContext
            // Reuses the cached helper only when it was built on this same application context
            // object. Otherwise it closes the cached helper and keeps a new one.
            return instance?.takeIf { it.context === app } ?: DyThemesDatabase(app).also { instance?.close(); instance = it }
        }

        fun getInstance(context: Context) = getDatabase(context)
    }
}
