/*
 * Drives a news screen that mixes paged articles from NewsApiRepository with items from
 * TblRepository, and publishes both lists and a loading flag as LiveData. init must run first. It
 * initializes both repositories off the main thread, then picks a NewsFeedMode from the returned
 * country code and from whether TblRepository initialized. loadInitial, loadMoreData, resetSession
 * and changeLanguage then fill the lists according to that mode, and the loading flag keeps page
 * loads from overlapping. onNewsBind and updateVisible track each item's visible key in links, and
 * sendBeacon reports a key and marks its item when the status is 200 to 204.
 */
package com.welrovan.smart.android.news.vm

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welrovan.smart.android.news.api.NewsApiRepository
import com.welrovan.smart.android.news.model.News
import com.welrovan.smart.android.news.tbl.api.TblRepository
import com.welrovan.smart.android.news.tbl.model.NewsTbl
import com.welrovan.smart.android.news.utils.getLang
import java.util.LinkedHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NewsViewModel : ViewModel() {

    /**
     * Set from totalPages compared with the page just requested, and loadMoreData stops while it
     * is false.
     */
    private var canLoadMoreNews = false
    /**
     * Written only by onHide as newsPage * 20 so resetSession can reload as many cached items as
     * were shown; after three pages it is 60.
     */
    private var itemsTotal: Int = 0
    /**
     * Index of the next page to request; page 0 replaces the news list, later pages append to it.
     */
    private var newsPage = 0
    private val  _newsList = MutableLiveData<List<News>>(emptyList())
    val newsList: LiveData<List<News>> = _newsList

    private val _tblList = MutableLiveData<List<NewsTbl>>(emptyList())
    val tblList: LiveData<List<NewsTbl>> = _tblList

    /**
     * Starts true, so loadInitial returns early until init's finally clears it.
     */
    private val _loading= MutableLiveData<Boolean>(true)
    val loading: LiveData<Boolean> = _loading
    private var languageCode = ""
    private var currentMode = NewsFeedMode.CMM
    /**
     * While true, the next non-empty Tbl batch replaces _tblList instead of appending, and the
     * flag is cleared afterwards.
     */
    private var resetTaboola =true
    /**
     * Beacon state per visible key: -1 means bound but not sent, 0 means in flight, and any other
     * value is the status returned; a failed send goes back to -1.
     */
    private var links = LinkedHashMap<String, Int>()




    /**
     * Only country codes listed in newsCodes enable news paging; "in" gives BOTH or CMM and "US"
     * gives FEED or NONE, depending on TblRepository.initalized. The callback receives whether a
     * country code came back and whether news paging applies.
     */
    fun init(context: Context, callback: (Boolean, Boolean) -> Unit) {
        val newsCodes = listOf("IN")

        viewModelScope.launch {
            try {
                languageCode = getLang(context)
                _loading.value = true

                // The block's value is the result of initNewsApi, and that result is used as the
                // country code.
                val countryCode = withContext(Dispatchers.IO) {
                    TblRepository.init(context)
                    NewsApiRepository.initNewsApi(context)
                }
                val loadCMM = newsCodes.contains(countryCode.uppercase())
                if (!loadCMM) {
                    currentMode = if (TblRepository.initalized) NewsFeedMode.FEED else NewsFeedMode.NONE

                }else {
                    currentMode = if (TblRepository.initalized) NewsFeedMode.BOTH else NewsFeedMode.CMM
                    val localNews = withContext(Dispatchers.IO) {
                        NewsApiRepository.getCacheNewsItems(context, languageCode, 20)
                    }
                    _newsList.value = _newsList.value.orEmpty() + localNews
                }
                withContext(Dispatchers.Main) {
                    callback(countryCode.isNotEmpty(),loadCMM)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                callback(false, false)
            }finally {
                _loading.value = false
            }
        }
    }


    /**
     * Reads up to size cached items on IO, appends them on the main thread, then runs callback.
     */
    private fun loadLocalNews(context: Context,size:Int, callback: () -> Unit) {
        viewModelScope.launch {
            val localList = withContext(Dispatchers.IO) {
                NewsApiRepository.getCacheNewsItems(context, languageCode, size,)
            }
            _newsList.value = _newsList.value.orEmpty() + localList
            callback()
        }
    }
    /**
     * Clears both lists and keeps the loading flag true, which blocks loadInitial and loadMoreData
     * until a reset path clears it.
     */
    fun onHide() {
        viewModelScope.launch{
            _loading.value = true
            _tblList.value = emptyList()
            _newsList.value = emptyList()
            itemsTotal = newsPage * 20
        }
    }
    /**
     * Resets Tbl state and beacon tracking, then restores the feed for the current mode. FEED and
     * NONE go through loadNews; the other two reload from cache and clear loading only in their
     * callbacks.
     */
    fun resetSession(context: Context) {
        TblRepository.reset()
        resetTaboola = true
        links.clear()

        when (currentMode) {
            NewsFeedMode.CMM -> {
                // maxOf keeps the reload at least 20 items, so itemsTotal 0 gives 20 and
                // itemsTotal 60 gives 60.
                loadLocalNews(context,maxOf(itemsTotal,20)) {_loading.value = false}
            }

            NewsFeedMode.BOTH -> {
                loadLocalNews(context,maxOf(itemsTotal,20)) {
                    viewModelScope.launch{
                            loadTbl(context,3)
                            _loading.value = false
                    }
                }
            }

            else -> loadNews(context)
        }
    }

    /**
     * Acts only in CMM mode. It appends cached items in the new language, then restarts paging at
     * page 0 so loadNews replaces the list with fetched content.
     */
    fun changeLanguage(context: Context, lang: String) {
        languageCode = lang

        if (currentMode == NewsFeedMode.CMM) {
            loadLocalNews(context, 20) {
                newsPage = 0
                canLoadMoreNews = true
                loadNews(context)
            }
        }
    }

    /**
     * Ignored while loading; otherwise it resets paging, Tbl state and beacon tracking before
     * fetching page 0.
     */
    fun loadInitial(context: Context) {
        if (_loading.value==true) {
            println("Already loading-> Please wait " + newsPage + " ")
            return
        }
        newsPage = 0
        canLoadMoreNews = true
        _loading.value = false
        TblRepository.reset()
        resetTaboola = true
        links.clear()
        loadNews(context)
    }

    fun loadMoreData(context: Context) {
        if (_loading.value == true) return
        if (!canLoadMoreNews) return
        loadNews(context)
    }

    /**
     * Sets loading before the fetch, and the finally always clears it; an exception is printed and
     * leaves the lists as they were.
     */
    private fun loadNews(context: Context) {
        viewModelScope.launch {

                _loading.value = true

                try {
                        when (currentMode) {
                            NewsFeedMode.BOTH -> {
                                val (newsResult, tbl) = withContext(Dispatchers.IO) {
                                    val news = NewsApiRepository.getNews(context, languageCode, newsPage)
                                    // Tbl items come only on pages 0, 3, 6 and so on, or right
                                    // after a reset; page 4 without a reset gets none.
                                    val tblItems = if (newsPage % 3 == 0 || resetTaboola) {
                                        TblRepository.getTBlNews(context, 3)
                                    } else emptyList()

                                    news to tblItems
                                }
                                canLoadMoreNews = newsResult.totalPages > newsPage
                                val updatedList = if (newsPage == 0) {
                                    newsResult.content
                                } else {
                                    _newsList.value.orEmpty() + newsResult.content
                                }
                                _newsList.value = updatedList

                                // In BOTH mode the page advances even when the fetched content is
                                // empty.
                                newsPage++
                                if (tbl.isNotEmpty()) {
                                    println("_tblList=> ${tbl.size}")
                                    val  updatedList = if (resetTaboola) {
                                        tbl
                                    } else {
                                        _tblList.value.orEmpty() + tbl
                                    }
                                    _tblList.value =updatedList
                                    resetTaboola = false

                                }
                            }

                            NewsFeedMode.CMM -> {
                                val newsResult = withContext(Dispatchers.IO) {
                                    NewsApiRepository.getNews(context, languageCode, newsPage)
                                }

                                canLoadMoreNews = newsResult.totalPages > newsPage

                                // In CMM mode an empty page leaves the list and newsPage
                                // unchanged, so the next call asks for the same page again.
                                if (newsResult.content.isNotEmpty()) {
                                        val updatedList = if (newsPage == 0) {
                                            newsResult.content
                                        } else {
                                            _newsList.value.orEmpty() + newsResult.content
                                        }
                                        _newsList.value = updatedList
                                        newsPage++
                                }
                            }

                            // FEED mode pulls only Tbl batches of 10 and never touches newsPage.
                            NewsFeedMode.FEED -> {
                                loadTbl(context, 10)
                            }
                            else -> {}

                        }
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    _loading.value = false
                }
            }
    }

    /**
     * Does nothing when TblRepository is not initialized or when the batch comes back empty.
     */
    private suspend fun loadTbl(context: Context, size:Int) {
        if (TblRepository.initalized) {
            val tblNewsItems = withContext(Dispatchers.IO) {
                TblRepository.getTBlNews(context,size)
            }
            if (tblNewsItems.isNotEmpty()) {
                val updatedTbl = if (resetTaboola) tblNewsItems else _tblList.value.orEmpty() + tblNewsItems
                _tblList.value =updatedTbl
                resetTaboola = false
            }
        }
    }

    /**
     * The first bind of an unmarked item records its key as -1, which makes it eligible for
     * updateVisible; later binds with the same key change nothing.
     */
    fun onNewsBind(newsTbl: NewsTbl) {
        if(newsTbl.marked) return

        if(links.containsKey(newsTbl.visible)){
            println("Already attached-> ${newsTbl.visible.take(70).drop(50)}-> ${links[newsTbl.visible].toString()}")
            return
        }else {
            links[newsTbl.visible] = -1
        }
    }
    private fun sendBeacon(news: NewsTbl) {
        // Set to 0 before launching, so a repeat updateVisible during the request finds no -1 and
        // does not send again.
        links[news.visible] = 0
        viewModelScope.launch {
            try {
                val status = TblRepository.sendBeacon(news.visible)
                links[news.visible] = status
                if(status in 200..204){
                    val updatedList = _tblList.value.orEmpty().toMutableList()
                    // Matches on data.id rather than on the visible key; the marked copy makes
                    // onNewsBind skip that item afterwards.
                    val index = updatedList.indexOfFirst { it.data.id == news.data.id }
                    if (index != -1) {
                        updatedList[index] = news.copy(marked = true)
                        _tblList.value = updatedList
                    }
                }
            } catch (e: Exception) { links[news.visible] = -1 }
        }
    }
    /**
     * Sends beacons only for keys that onNewsBind registered and that are still at -1; keys that
     * were never bound are ignored.
     */
    fun updateVisible(items: List<NewsTbl>) {
        items.forEach { news ->

            // Linked but not yet sent → send
            if (links.containsKey(news.visible)) {
                if (links[news.visible] == -1) {
                    sendBeacon(news)
                } else {
                    println("Already code-> ${news.data.id.take(20).drop(10)}-> ${links[news.visible].toString()}")
                }
            } else {
                println("Not in list but visible -> ${news.data.id.take(20).drop(10)}-> mark: ${news.marked}")
            }
        }
    }

    /**
     * Shadows the library println for every call inside this class, so the diagnostic messages and
     * their arguments are evaluated but never printed.
     */
    private fun println(messeage: String){
    }


}
