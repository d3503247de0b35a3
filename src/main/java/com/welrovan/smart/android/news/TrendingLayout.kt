/*
 * A vertical strip of trending search queries for a country, each shown as a numbered row that
 * starts a web search for its query. create stores the activity and calls update. update fetches
 * the list on a background thread and posts the result to the main looper, where show rebuilds the
 * rows. The loading flag and the loadedAt time keep fetches from overlapping or repeating within
 * 15 minutes.
 */
package com.welrovan.smart.android.news

import android.app.Activity
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.welrovan.smart.android.Utilities
import com.welrovan.smart.android.news.trends.TrendsApi
import java.util.Locale

/**
 * The searches trending in the user's country, on top of the news; tapping one searches it. The
 * list is fetched again at most once per 15 minutes. It holds no ad slot, whatever showAd says.
 */
class TrendingLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private var activity: Activity? = null
    private var loading = false
    private var loadedAt = 0L
    private val list: LinearLayout

    init {
        orientation = VERTICAL
        inflate(context, R.layout.layout_trending, this)
        list = findViewById(R.id.trending_list)
    }

    fun create(ac: Activity, showAd: Boolean) {
        activity = ac
        update(showAd)
    }

    fun update(showAd: Boolean) {
        // Nothing happens before create has set the activity. For example, after a load at 10:00,
        // an update at 10:10 returns early and one at 10:16 fetches again.
        if (activity == null || loading || System.currentTimeMillis() - loadedAt < 15 * 60 * 1000) return
        loading = true
        // A stored country code is used when there is one; otherwise the default locale's country
        // is used.
        val country = context.getSharedPreferences("GameZop", Context.MODE_PRIVATE)
            .getString("countryCode", null) ?: Locale.getDefault().country
        Thread {
            val trends = TrendsApi.getTrends(context, country)
            Handler(Looper.getMainLooper()).post {
                loading = false
                // Only a non-empty answer sets loadedAt, so after an empty fetch the next update
                // tries again at once.
                if (trends.isNotEmpty()) loadedAt = System.currentTimeMillis()
                show(trends)
            }
        }.start()
    }

    private fun show(trends: List<String>) {
        list.removeAllViews()
        trends.forEachIndexed { i, query ->
            val item = LayoutInflater.from(context).inflate(R.layout.item_trending, list, false) as TextView
            item.text = "${i + 1}. $query"
            item.setOnClickListener {
                Utilities.startActivitySafely(activity, Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, query))
            }
            list.addView(item)
        }
        // An empty list hides the whole strip.
        visibility = if (trends.isEmpty()) GONE else VISIBLE
    }
}
