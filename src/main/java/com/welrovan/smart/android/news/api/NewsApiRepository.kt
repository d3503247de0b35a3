/*
 * Talks to a news API over HTTP with OkHttp and keeps every fetched news item in a SQLite table so
 * it can be read back later. GET requests go through get, which joins the stored API address, a
 * path and query parameters, and throws on a non-success status. getCountry, getNews and
 * reportNews catch failures and fall back to stored or empty results. All calls block, so they
 * belong off the main thread.
 */
package com.welrovan.smart.android.news.api

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.welrovan.smart.android.common.Crash
import com.welrovan.smart.android.news.model.News
import com.welrovan.smart.android.news.model.NewsData
import com.welrovan.smart.android.news.model.ReasonModel
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * The CMM news API (country, news pages by language, report reasons, reports) with a local
 * SQLite cache of the news it fetched. The API address is the setting "news_api_url".
 */
object NewsApiRepository {
    const val PREFS = "news_prefs"
    const val KEY_API_URL = "news_api_url"
    private const val DEFAULT_API_URL = "https://news-api.example.com/news/"
    private const val KEY_COUNTRY = "news_country"
    private const val PAGE_SIZE = 20
    /**
     * Ten minutes, the window that getCacheNewsItemsByTime counts as recent.
     */
    private const val RECENT_MS = 10 * 60 * 1000L

    private val gson = Gson()
    private val client = OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build()
    /**
     * Open helper that db rebuilds whenever the application context differs from the one it was
     * made with.
     */
    private var db: NewsDb? = null

    fun initialize(context: Context) {
        db(context)
    }

    fun initNewsApi(context: Context): String {
        initialize(context)
        return getCountry(context)
    }

    /** The country the API sees; the last one known when it can't be reached, or "". */
    fun getCountry(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return try {
            // A successful answer also stores the code, so a later failure returns this last known
            // value.
            val country = gson.fromJson(get(context, "country"), Country::class.java).countryCode
            prefs.edit().putString(KEY_COUNTRY, country).apply()
            country
        } catch (e: Exception) {
            prefs.getString(KEY_COUNTRY, "") ?: ""
        }
    }

    /** Page (0-based) of the news in a language; fetched items are cached. Empty when offline. */
    fun getNews(context: Context, language: String, page: Int): NewsData = try {
        val data = gson.fromJson(get(context, "feed", "lang" to language, "page" to "$page", "size" to "$PAGE_SIZE"), NewsData::class.java)
        val now = System.currentTimeMillis()
        db(context).writableDatabase.run {
            // One transaction makes a page's inserts land together; endTransaction in finally
            // rolls back if setTransactionSuccessful was not reached.
            beginTransaction()
            try {
                // Each row keeps its language, page, position and fetch time. CONFLICT_REPLACE
                // overwrites a news id seen before, so an item moves to the page where it was last
                // fetched.
                data.content.forEachIndexed { i, news ->
                    insertWithOnConflict("news", null, ContentValues().apply {
                        put("id", news.id); put("lang", language); put("page", page); put("position", i)
                        put("fetched_at", now); put("json", gson.toJson(news))
                    }, SQLiteDatabase.CONFLICT_REPLACE)
                }
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }
        data
    } catch (e: Exception) {
        // A network, status or parse failure gives an empty page with zero total pages and leaves
        // the cache unchanged.
        NewsData(emptyList(), 0)
    }

    /**
     * count is the SQL limit, so a count of 5 returns at most the first five rows in cached's
     * order.
     */
    fun getCacheNewsItems(context: Context, lang: String, count: Int): List<News> =
        cached(context, "lang = ?", arrayOf(lang), "$count")

    /** The cached news of a language fetched in the last ten minutes. */
    fun getCacheNewsItemsByTime(context: Context, lang: String): List<News> =
        cached(context, "lang = ? AND fetched_at >= ?", arrayOf(lang, "${System.currentTimeMillis() - RECENT_MS}"), null)

    fun getAllReportReasons(context: Context): List<ReasonModel> =
        gson.fromJson(get(context, "report/reasons"), object : TypeToken<List<ReasonModel>>() {}.type)

    fun reportNews(context: Context, newsId: Long, reasonId: Int, description: String): Boolean = try {
        val body = gson.toJson(mapOf("newsId" to newsId, "reasonId" to reasonId, "description" to description, "userId" to Crash.getUserid(context)))
        val request = Request.Builder().url(apiUrl(context) + "report")
            .post(body.toRequestBody("application/json".toMediaType())).build()
        // Only a success status gives true; any exception gives false.
        client.newCall(request).execute().use { it.isSuccessful }
    } catch (e: Exception) {
        false
    }

    /**
     * Rows are ordered by page, then by newest fetch first, then by position. Each stored JSON is
     * parsed back into a News copy with isLocal set, and a null limit returns every match.
     */
    private fun cached(context: Context, where: String, args: Array<String>, limit: String?): List<News> =
        db(context).readableDatabase.query("news", arrayOf("json"), where, args, null, null, "page, fetched_at DESC, position", limit).use { c ->
            generateSequence { if (c.moveToNext()) gson.fromJson(c.getString(0), News::class.java).copy(isLocal = true) else null }.toList()
        }

    private fun get(context: Context, path: String, vararg query: Pair<String, String>): String {
        val url = (apiUrl(context) + path).toHttpUrl().newBuilder()
        query.forEach { url.addQueryParameter(it.first, it.second) }
        client.newCall(Request.Builder().url(url.build()).build()).execute().use {
            // A non-success status becomes an IOException, so callers handle it like a network
            // failure.
            if (!it.isSuccessful) throw IOException("HTTP ${it.code} for $path")
            return it.body!!.string()
        }
    }

    /**
     * Paths are appended as they are, so a base ending in /news/ plus "feed" gives /news/feed.
     */
    private fun apiUrl(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_API_URL, DEFAULT_API_URL)!!

    private fun db(context: Context): NewsDb {
        val app = context.applicationContext
        // The previous helper is closed before it is replaced.
        return db?.takeIf { it.app === app } ?: NewsDb(app).also { db?.close(); db = it }
    }

    private class Country(val countryCode: String)

    private class NewsDb(val app: Context) : SQLiteOpenHelper(app, "news_cache.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE news (id INTEGER PRIMARY KEY, lang TEXT, page INTEGER, position INTEGER, fetched_at INTEGER, json TEXT)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }
}
