package com.welrovan.smart.android.news.tbl.api

import android.content.Context
import android.text.format.DateUtils
import com.google.gson.Gson
import com.welrovan.smart.android.common.Crash
import com.welrovan.smart.android.news.api.NewsApiRepository
import com.welrovan.smart.android.news.tbl.TblRequestHelper
import com.welrovan.smart.android.news.tbl.model.NewsTbl
import com.welrovan.smart.android.news.tbl.model.Sua
import com.welrovan.smart.android.news.tbl.model.TblItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

/**
 * The recommendations API: items for the news feed, counted out per session, and their
 * visibility beacons. The API address is the setting "tbl_api_url" (in NewsApiRepository.PREFS).
 */
object TblRepository {
    const val KEY_API_URL = "tbl_api_url"
    private const val DEFAULT_API_URL = "https://recs-api.example.com/tbl/"
    private const val PLACEMENT = "Feed Mid Article"

    private val gson = Gson()
    private val client = OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build()

    /**
     * False until init succeeds, and false again after a failed init.
     */
    var initalized = false
        private set
    /**
     * "init" asks for a new session; each answer's session replaces it, so the next request
     * continues that session.
     */
    private var session = "init"
    private var userId = ""
    private var sua: Sua? = null

    /** Gathers what every request carries: the user agent data and the user id. */
    suspend fun init(context: Context) {
        // A failure of loadSua makes init false; a failure of the user id lookup does not.
        initalized = try {
            sua = TblRequestHelper.loadSua(context)
            // Run on IO, since the id lookup blocks.
            userId = withContext(Dispatchers.IO) {
                try {
                    TblRequestHelper.getUserId(context)
                } catch (e: Exception) {
                    // No advertising id service: the install id stands in.
                    Crash.getUserid(context)
                }
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    /** Starts a new session: the next request asks for items from the start again. */
    fun reset() {
        session = "init"
    }

    fun getTBlNews(context: Context, count: Int): List<NewsTbl> = try {
        val body = gson.toJson(mapOf(
            "user" to mapOf("session" to session, "id" to userId),
            "app" to mapOf("consent" to TblRequestHelper.buildConsentField(context), "network" to TblRequestHelper.getCurrentNetworkType(context)),
            "device" to mapOf("sua" to sua),
            "placements" to listOf(mapOf("name" to PLACEMENT, "recCount" to count))
        ))
        // Paths are appended directly, so a stored address has to end with "/".
        val url = context.getSharedPreferences(NewsApiRepository.PREFS, Context.MODE_PRIVATE).getString(KEY_API_URL, DEFAULT_API_URL) + "recommendations.get"
        val response = client.newCall(Request.Builder().url(url).post(body.toRequestBody("application/json".toMediaType())).build())
            .execute().use { gson.fromJson(it.body!!.string(), Response::class.java) }
        // The session changes only after a request and its parsing succeed; on failure the old one
        // stays.
        session = response.session
        response.placements.flatMap { it.list }.map {
            // An item is sponsored only when origin is "sponsored"; created is shown relative to
            // now, such as "5 minutes ago".
            NewsTbl(it, it.origin == "sponsored", DateUtils.getRelativeTimeSpanString(it.created).toString(), it.events.visible)
        }
    } catch (e: Exception) {
        // Any failure gives an empty list.
        emptyList()
    }

    /** Calls a visibility beacon; returns the HTTP status. */
    suspend fun sendBeacon(url: String): Int = withContext(Dispatchers.IO) {
        // Only the status is read. Unlike getTBlNews, a failure here throws to the caller.
        client.newCall(Request.Builder().url(url).build()).execute().use { it.code }
    }

    private class Response(val session: String, val placements: List<Placement>)

    private class Placement(val list: List<TblItem>)
}
