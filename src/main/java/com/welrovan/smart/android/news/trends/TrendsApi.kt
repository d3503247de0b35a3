package com.welrovan.smart.android.news.trends

import android.content.Context
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/** The trending searches service. Its address is the setting "trends_api_url" in news_prefs. */
object TrendsApi {
    const val PREFS = "news_prefs"
    const val KEY_API_URL = "trends_api_url"
    private const val DEFAULT_API_URL = "https://trends-api.example.com/"

    /**
     * One client for every call, so calls share its connections. A slow service fails after 10 s
     * to connect or 15 s per read.
     */
    private val client = OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build()

    /** The searches trending in a country, most searched first; empty when the service can't be reached. */
    fun getTrends(context: Context, country: String): List<String> = try {
        // The stored address must end in "/" because "trends" is appended to it as is.
        val base = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_API_URL, DEFAULT_API_URL)!!
        val url = (base + "trends").toHttpUrl().newBuilder().addQueryParameter("geo", country).build()
        client.newCall(Request.Builder().url(url).build()).execute().use {
            // A missing body or a reply without a "trends" array throws and ends in the catch
            // below.
            val trends = JSONObject(it.body!!.string()).getJSONArray("trends")
            List(trends.length()) { i -> trends.getJSONObject(i).getString("query") }
        }
    } catch (e: Exception) {
        // Any failure, including a malformed stored address, gives no trends instead of an error.
        emptyList()
    }
}
