/*
 * Holds the news feed screen's state: article and tracked-item lists plus a loading flag, all
 * exposed as LiveData, with paging, language and mode state that helper objects reach through
 * internal members. init must run first. It resolves the language, loads the blacklist,
 * initializes both repositories on IO, picks a NewsFeedMode from the country code and
 * TblRepository's flag, and shows cached articles. Later calls reuse newsPage, canLoadMoreNews and
 * languageCode, and loadInitial and loadMoreData refuse to run while _loading is true. Visibility
 * tracking runs through links: onNewsBind registers a URL, and updateVisible sends a beacon for
 * it. Blacklisted ids and per-language fetch timestamps persist in the "news_prefs"
 * SharedPreferences.
 */
package com.welrovan.smart.android.news.vm

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welrovan.smart.android.dytheme.utils.convertMillisToISO8601
import com.welrovan.smart.android.news.LanguagesLayout
import com.welrovan.smart.android.news.R
import com.welrovan.smart.android.news.api.NewsApiRepository
import com.welrovan.smart.android.news.model.News
import com.welrovan.smart.android.news.model.ReasonModel
import com.welrovan.smart.android.news.tbl.api.TblRepository
import com.welrovan.smart.android.news.tbl.model.NewsTbl
import com.welrovan.smart.android.news.utils.getLang
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FeedViewModel : ViewModel() {

    /**
     * Internal so other code in the module can write the list, while the UI observes only the
     * read-only newsList.
     */
    internal val _newsList = MutableLiveData<List<News>>(emptyList())
    val newsList: LiveData<List<News>> get() = _newsList

    internal val _tblList = MutableLiveData<List<NewsTbl>>(emptyList())
    val tblList: LiveData<List<NewsTbl>> get() = _tblList

    /**
     * Starts true, so loadInitial and loadMoreData return early until init's finally block clears
     * it.
     */
    internal val _loading = MutableLiveData(true)
    val loading: LiveData<Boolean> get() = _loading

    /**
     * Zero-based page index sent to getNews; loadCmmMode increments it after each fetch.
     */
    internal var newsPage = 0
    /**
     * Written only by onHide, as pages times 20; three fetched pages give 60.
     */
    private var itemsTotal = 0
    internal var languageCode = ""
    /**
     * Recomputed in loadCmmMode as totalPages > newsPage before the increment. With totalPages 3,
     * fetching page 2 gives true and moves to page 3; fetching page 3 gives false.
     */
    private var canLoadMoreNews = false
    internal var currentMode = NewsFeedMode.CMM
    internal var resetTaboola = true

    /**
     * Maps an item's visible URL to its beacon state. -1 means bound and waiting, 0 means a
     * request is in flight, and any other value is the returned status code.
     */
    private val links = mutableMapOf<String, Int>()

    /**
     * Replaced wholesale by loadBlacklistedFromSharedPrefs and consulted by updateNewsList's
     * filter.
     */
    private var blacklistedReportedNews = mutableSetOf<String>()

    /**
     * Filled once on success, in reversed order; while it is non-empty, loadReasons answers from
     * it without a new load.
     */
    private var reasons = mutableListOf<ReasonModel>()

    fun init(context: Context, callback: (Boolean, Boolean) -> Unit) {
        viewModelScope.launch {
            _loading.value = true
            log("Initializing FeedViewModel")
            try {
                languageCode = context.getLang()
                loadBlacklistedFromSharedPrefs(context)
                log("Detected language code: $languageCode")
                // Only keys of LanguagesLayout.languagesMap are accepted; any other code falls
                // back to "en".
                if (!LanguagesLayout.languagesMap.keys.contains(languageCode)) {
                    log("Language code $languageCode not supported, defaulting to en")
                    languageCode = "en"
                }
                val countryCode = withContext(Dispatchers.IO) {
                    InitNewsApiAndTbl.initNewsApiAndTbl(context)
                }
                log("TblRepository and NewsApiRepository initialized")
                // The country code is uppercased first, so "in" and "IN" both match.
                val containsIN = listOf("IN").contains(countryCode.uppercase())
                // IN plus an initialized TblRepository gives BOTH, IN alone gives CMM, initialized
                // alone gives FEED, and neither gives NONE.
                currentMode = when {
                    containsIN && TblRepository.initalized -> {
                        NewsFeedMode.BOTH
                    }

                    containsIN -> {
                        NewsFeedMode.CMM
                    }

                    TblRepository.initalized -> {
                        NewsFeedMode.FEED
                    }

                    else -> {
                        NewsFeedMode.NONE
                    }
                }
                log("Current mode set to $currentMode")
                if (containsIN) {
                    // Paging is reset here so the first remote fetch starts at page 0 after the 10
                    // cached items are shown.
                    val cachedNews = withContext(Dispatchers.IO) {
                        newsPage = 0
                        canLoadMoreNews = true
                        NewsApiRepository.getCacheNewsItems(
                            context, languageCode, 10
                        )
                    }

                    log("Loaded ${cachedNews.size} cached news items for $languageCode")
                    updateNewsList(cachedNews)
                    loadReasons(context)
                }

                // The first argument reports a non-empty language code and the second whether the
                // country is IN; any exception reports false for both.
                callback(languageCode.isNotEmpty(), containsIN)
            } catch (e: Exception) {
                log("Exception in init: ${e.message}")
                e.printStackTrace()
                callback(false, false)
            } finally {
                // Runs on success and on failure, which unblocks loadInitial and loadMoreData.
                _loading.value = false
                log("Initialization complete")
            }
        }
    }

    /**
     * If the load fails, the callback is never invoked and reasons stays empty, so the next call
     * tries again.
     */
    fun loadReasons(context: Context, callback: (List<ReasonModel>) -> Unit = {}) {
        if (reasons.isNotEmpty()) {
            callback(reasons)
            return
        }
        viewModelScope.launch {
            try {
                log("Loading report reasons")
                val modelResponse = withContext(Dispatchers.IO) {
                    ReportReasons.loadReportReasons(context)
                }

                reasons = modelResponse.reversed().toMutableList()
                callback(reasons)
                log("Loaded ${reasons.size} report reasons")
            } catch (e: Exception) {
                log("Error loading report reasons: ${e.message}")
            }
        }
    }

    fun loadInitial(context: Context) {
        if (_loading.value == true) {
            log("loadInitial called but already loading")
            return
        }
        log("Loading initial news data")
        // Clearing links lets items that were already beaconed be registered and beaconed again.
        newsPage = 0
        canLoadMoreNews = true
        TblRepository.reset()
        resetTaboola = true
        links.clear()
        loadNews(context)
    }

    fun loadMoreData(context: Context) {
        if (_loading.value == true || !canLoadMoreNews) {
            log("loadMoreData called but cannot load more (loading: ${_loading.value}, canLoadMoreNews: $canLoadMoreNews)")
            return
        }
        log("Loading more news data")
        loadNews(context)
    }

    fun changeLanguage(context: Context, lang: String) {
        log("Changing language to $lang")
        languageCode = lang
        // languageCode changes in every mode, but only CMM and BOTH reload articles; the list is
        // emptied first so articles in the old language do not stay on screen.
        if (currentMode == NewsFeedMode.CMM || currentMode == NewsFeedMode.BOTH) {
            viewModelScope.launch {
                _loading.value = true
                _newsList.value = emptyList()
                log("Loading updated news for new language: $lang")
                loadUpdatedNewsFromLocalThenRemote(context)
                _loading.value = false
            }
        }
    }

    suspend fun loadUpdatedNewsFromLocalThenRemote(context: Context) {
        log("Loading updated news from local then remote for $languageCode")
        // A language that was never fetched reads 0, so the elapsed time is huge and the else
        // branch runs.
        val timestamp = loadLanguageTimestamp(context, languageCode)
        log("Loading local news since last timestamp: ${(System.currentTimeMillis() - timestamp) / 1000} seconds ago")
        // The window is 600,000 ms; a fetch saved five minutes ago (300,000 ms) uses cached news
        // by time.
        if (System.currentTimeMillis() - timestamp < 10 * 60 * 1000) {
            log("Loading local news since last timestamp: ${convertMillisToISO8601(timestamp)}")
            loadLocalNewsTime(context, timestamp) {
                log("Loaded $it local news items")
                if (it < 20) {
                    log("Local news count < 20, fetching remote news")
                    newsPage = 0
                    // loadNews launches its own coroutine, so this returns before the remote page
                    // arrives, and resetLoading is false so the caller keeps control of _loading.
                    loadNews(context, resetLoading = false)
                }
            }
        } else {
            log("Timestamp too old or missing  ${convertMillisToISO8601(timestamp)}, loading local news and then remote")
            // For stale data, 20 cached items are shown immediately, then page 0 is fetched
            // remotely.
            loadLocalNews(context, 20) {
                _loading.value = true
                newsPage = 0
                loadCmmMode(context)
                _loading.value = false
            }
        }
    }

    fun resetSession(context: Context) {
        viewModelScope.launch {
            log("Resetting session")
            TblRepository.reset()
            resetTaboola = true
            links.clear()
            // Tracked items are reset first, then each mode reloads its own source.
            when (currentMode) {
                NewsFeedMode.CMM, NewsFeedMode.BOTH -> {
                    log("Resetting in CMM or BOTH mode")
                    loadUpdatedNewsFromLocalThenRemote(context)
                    if (currentMode == NewsFeedMode.BOTH) {
                        // In BOTH mode, 3 tracked items are added after the article reload; FEED
                        // mode loads 10.
                        loadFeedMode(context, 3)
                    }
                }

                NewsFeedMode.FEED -> {
                    _loading.value = true
                    log("Resetting in FEED mode")
                    loadFeedMode(context, 10)
                }

                else -> {}
            }
            // Cleared in every mode, including NONE, where nothing was loaded.
            _loading.value = false
        }
    }

    fun onHide() {
        log("onHide called, clearing lists and setting loading to true")
        // Leaves _loading true, so loadInitial and loadMoreData stay blocked until another path
        // clears it.
        _loading.value = true
        _tblList.value = listOf()
        _newsList.value = listOf()
        itemsTotal = newsPage * 20
    }

    private fun loadNews(context: Context, resetLoading: Boolean = true) {
        viewModelScope.launch {
            LoadNews.loadNews(this@FeedViewModel, context, resetLoading)
        }
    }

    internal suspend fun loadCmmMode(context: Context) {
        withContext(Dispatchers.IO) {
            log("Loading CMM mode news for $languageCode, page $newsPage")
            val response = NewsApiRepository.getNews(
                context, languageCode, page = newsPage
            )

            // totalPages is compared with the page just requested, before newsPage is incremented.
            canLoadMoreNews = response.totalPages > newsPage
            newsPage++
            saveTimestampByLCLastUpdate(context)
            // The merge assigns LiveData values, and setValue has to run on the main thread.
            withContext(Dispatchers.Main) {
                MergeCmmNews.mergeCmmNews(this@FeedViewModel, response)
            }
        }
    }

    internal suspend fun updateNewsList(newNews: List<News>) {
        withContext(Dispatchers.Main) {
            log("Updating news list with ${newNews.size} new items")
            // Duplicates are dropped by id and then by heading, keeping the first occurrence. Two
            // items with the same heading but different ids leave only the earlier one, and
            // blacklisted ids are removed after that.
            _newsList.value =
                newNews.distinctBy { it.id }.distinctBy { it.heading }.filter {
                    !isNewsBlacklisted(
                        it.id.toString()
                    )
                }.toList()
        }
    }

    internal suspend fun loadFeedMode(context: Context, count: Int) {
        withContext(Dispatchers.IO) {
            log("Loading FEED mode news, count: $count")
            val tblNews = TblRepository.getTBlNews(context, count)
            withContext(Dispatchers.Main) {
                UpdateFeedTbl.updateFeedTbl(this@FeedViewModel, tblNews)
            }
        }
    }

    private suspend fun loadLocalNews(
        context: Context, count: Int, callback: suspend (Int) -> Unit
    ) {
        val cachedNews = withContext(Dispatchers.IO) {
            log("Loading $count local news items for $languageCode")
            NewsApiRepository.getCacheNewsItems(context, languageCode, count)
        }
        updateNewsList(cachedNews)
        log("Loaded ${cachedNews.size} local news items")
        // The callback gets the number of cached items before deduplication and blacklist
        // filtering, so it can exceed what is shown.
        callback(cachedNews.size)
    }

    private suspend fun loadLocalNewsTime(
        context: Context, maxTime: Long, callback: suspend (Int) -> Unit
    ) {
        val cachedNews = withContext(Dispatchers.IO) {
            log("Loading local news items for $languageCode since ${convertMillisToISO8601(maxTime)}")
            // maxTime appears only in the log; the query uses just the context and languageCode.
            NewsApiRepository.getCacheNewsItemsByTime(context, languageCode)
        }
        updateNewsList(cachedNews)
        log("Loaded ${cachedNews.size} local news items by time")
        callback(cachedNews.size)
    }

    fun onNewsBind(newsTbl: NewsTbl) {
        // Items that are already marked are never registered again.
        if (newsTbl.marked) return
        val visible = newsTbl.visible
        if (links.containsKey(visible)) {
            // take/drop cut characters 50 to 70 of the link, fewer for a shorter one.
            log("Already attached: ${visible.take(70).drop(50)} -> ${links[visible]}")
            return
        }
        // Registration happens only once per URL; an existing entry keeps its state, whether in
        // flight or a code.
        links[visible] = -1
    }

    private fun sendBeacon(newsTbl: NewsTbl) {
        val url = newsTbl.visible
        // Setting 0 before the launch stops updateVisible from sending again while the request
        // runs, because only -1 triggers a send.
        links[url] = 0

        viewModelScope.launch {
            try {
                log("Sending beacon for newsTbl: ${newsTbl.data.id}")
                val code = TblRepository.sendBeacon(url)
                links[url] = code
                log("Beacon sent for ${newsTbl.data.id}, code: $code")
                // A code from 200 to 204 replaces the item in the list with a copy marked true,
                // matched by data.id; if the item is no longer in the list, nothing changes.
                if (code in 200..204) {
                    // Mark this item in the list
                    val currentList = _tblList.value.orEmpty().toMutableList()
                    val index = currentList.indexOfFirst { it.data.id == newsTbl.data.id }
                    if (index != -1) {
                        currentList[index] = newsTbl.copy(marked = true)
                        _tblList.value = currentList
                    }
                }

            } catch (e: Exception) {
                log("Exception in sendBeacon for ${newsTbl.data.id}")
                // On failure the entry goes back to -1, so the next updateVisible retries.
                links[url] = -1

            }

        }
    }

    /**
     * A beacon is sent only for URLs registered by onNewsBind that are still at -1; unregistered
     * or already answered items are only logged.
     */
    fun updateVisible(items: List<NewsTbl>) {
        items.forEach { tbl ->
            val visible = tbl.visible
            if (links.containsKey(visible)) {
                if (links[visible] == -1) {
                    sendBeacon(tbl)
                } else {
                    // take/drop cut characters 10 to 20 of the id, fewer for a shorter one.
                    log("Already code: ${tbl.data.id.take(20).drop(10)} -> ${links[visible]}")
                }
            } else {
                log("Not in list but visible: ${tbl.data.id.take(20).drop(10)} mark: ${tbl.marked}")
            }
        }
    }

    fun log(message: String) {
        Log.d("FeedViewModel", message)
    }

    fun addBlacklistedToSharedPrefs(context: Context, newsId: String) {
        // Duplicate ids return before the set or SharedPreferences is touched.
        if (blacklistedReportedNews.contains(newsId)) return

        // Add to in-memory set
        blacklistedReportedNews.add(newsId)

        // Save the updated set to SharedPreferences
        val sharedPref = context.getSharedPreferences("news_prefs", Context.MODE_PRIVATE)
        // apply() writes asynchronously, while the in-memory set is already updated.
        with(sharedPref.edit()) {
            putStringSet("blacklisted_news", blacklistedReportedNews)
            apply()
        }

        log("Added $newsId to blacklisted news")
    }

    fun loadBlacklistedFromSharedPrefs(context: Context) {
        val sharedPref = context.getSharedPreferences("news_prefs", Context.MODE_PRIVATE)
        val storedSet = sharedPref.getStringSet("blacklisted_news", emptySet())
        // A missing key yields an empty set; the stored set is copied into a new mutable set
        // before any later add.
        blacklistedReportedNews = storedSet?.toMutableSet() ?: mutableSetOf()

        log("Loaded blacklisted news: $blacklistedReportedNews")
    }

    fun isNewsBlacklisted(newsId: String): Boolean {
        return blacklistedReportedNews.contains(newsId)
    }

    /**
     * Each language has its own key, "lang_timestamp_" plus the code; nothing is saved while the
     * code is empty.
     */
    fun saveTimestampByLCLastUpdate(context: Context) {
        if (languageCode.isNotEmpty()) {
            log("Saved timestamp for language: $languageCode = ${convertMillisToISO8601(System.currentTimeMillis())}")
            val sharedPref = context.getSharedPreferences("news_prefs", Context.MODE_PRIVATE)
            with(sharedPref.edit()) {
                putLong("lang_timestamp_$languageCode", System.currentTimeMillis())
                apply()
            }
        }
    }

    fun loadLanguageTimestamp(context: Context, lang: String): Long {
        val sharedPref = context.getSharedPreferences("news_prefs", Context.MODE_PRIVATE)
        // Returns 0 when the language has never been saved.
        val timestamp = sharedPref.getLong("lang_timestamp_$lang", 0L)
        log("Loaded timestamp for language: $lang = $timestamp")
        return timestamp
    }

    fun showLoader(activity: Activity): AlertDialog {
        val dialogView = activity.layoutInflater.inflate(
            R.layout.holder_content_loading, null
        )

        // The dialog cannot be cancelled by the user, so the caller must dismiss the returned
        // dialog.
        val dialog = AlertDialog.Builder(activity).setView(dialogView).setCancelable(false).create()
        dialog.show()
        return dialog;
    }

    fun reportNews(
        activity: Activity, news: News, reasonId: Int, description: String? = null
    ) {
        // Runs reportNewsBlock in viewModelScope, so it is cancelled when the view model is
        // cleared.
        viewModelScope.launch {
            reportNewsBlock(reasonId, news, activity, description)
        }
    }
}
