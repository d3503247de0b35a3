/*
 * Keeps a paged news list for the UI and tracks which visible items have had an impression beacon
 * sent. Loads do nothing until init has set TblRepository.initalized. loadInitial and resetSession
 * replace the list, and loadMoreData appends to it. Each load fetches 10 items on the IO
 * dispatcher and publishes them on the main thread. onNewsBind registers an item's visible link at
 * -1, and updateVisible sends a beacon only for links still at -1. A 200–204 response rewrites
 * that item as marked, so later binds skip it.
 */
package com.welrovan.smart.android.news.vm

import android.content.Context
import android.os.SystemClock

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.welrovan.smart.android.news.tbl.api.TblRepository
import com.welrovan.smart.android.news.tbl.model.NewsTbl

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TblNewsViewModel : ViewModel() {
    private val _tblList = MutableLiveData<List<NewsTbl>>(emptyList())
    val tblList: LiveData<List<NewsTbl>> = _tblList

    private val _loading = MutableLiveData<Boolean>(false)
    val loading: LiveData<Boolean> = _loading

    // Visible link -> -1 when bound, 0 while the beacon is pending, otherwise the beacon response code
    private val links : LinkedHashMap<String,Int> = LinkedHashMap()

    /**
     * Holds loading true while the repository initialises on IO. Then, on the main thread, it
     * clears loading and passes the callback the repository's initialised flag.
     */
    fun init(
        context: Context,
        callback:(Boolean)->Unit
    ){
        viewModelScope.launch {
            _loading.value = true
            withContext(Dispatchers.IO) {
                TblRepository.init(context)

                withContext(Dispatchers.Main){
                    _loading.value = false
                    callback.invoke(TblRepository.initalized)
                }
            }

        }
    }

    /**
     * Unlike loadInitial, this does not check loading, so it can overtake a running load. The
     * resets counter makes that older page be discarded.
     */
    fun resetSession(
       context: Context
    ){
        if(TblRepository.initalized){
            println("Reset called")
            loadNews(context,true)
        }
    }

    /**
     * Ignored while a load is in flight.
     */
    fun loadInitial(context: Context) {
        if (_loading.value == true) {
            println("Already loading-> Please wait  ")
            return
        }
        _loading.value = false
        loadNews(context, true)
    }

    fun loadMoreData(context: Context) {
        if (_loading.value == true) return
        loadNews(context, false)
    }

    private var lastAdTime = 0L
    // Counts resets; a page requested before the latest reset is dropped when it lands.
    private var resets = 0

    private fun loadNews(
        context: Context,
        reset: Boolean
    ) {
        if (!TblRepository.initalized) return

        // A reset starts a new session, restarts repository paging and forgets all beacon states,
        // so items in the new list are bound afresh.
        if(reset){
            resets++
            TblRepository.reset()
            links.clear()
        }

        _loading.value = true
        // Captured before launching. For example, load A captures 1, then a reset raises resets to
        // 2; A's page is dropped and A leaves loading alone.
        val session = resets

        viewModelScope.launch {
            try {
                _loading.value = true
                val news = withContext(Dispatchers.IO) {
                    TblRepository.getTBlNews(context,10)
                }
                lastAdTime = SystemClock.uptimeMillis()
                // An empty page leaves the list unchanged, though loading is still cleared below.
                if (news.isNotEmpty() && session == resets){
                    val list = if (reset) news else {
                        val current = _tblList.value ?: emptyList()
                        current + news
                    }
                    _tblList.value = list
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // Loading is cleared even when the fetch throws, so later loads are not blocked;
                // a load overtaken by a reset leaves it to the reset's own load.
                if (session == resets) _loading.value = false
            }
        }
    }

    fun onNewsBind(newsTbl: NewsTbl){
        if(newsTbl.marked){
            return
        }

        val visible = newsTbl.visible

        // A repeated bind keeps the stored state, so a link that is pending or already answered is
        // not put back to -1.
        if (links.containsKey(visible)){
            println("Already attached-> ${visible.take(70).drop(50)}-> ${links[visible]}")
            return
        }
        links[visible] = -1
    }


    private fun sendBeacon(news: NewsTbl){
        val visible = news.visible
        // Set before launching, so an updateVisible pass that arrives before the response sees 0
        // and does not send a second beacon.
        links[visible] = 0
        println("Marking 0-> ${news.data.id.take(20).drop(10)}-> ${links[visible]}")
        viewModelScope.launch {
            try {
                val beaconRes =  TblRepository.sendBeacon(visible)
                links[visible] = beaconRes
                val id = news.data.id
                // Matches by id in the current list but stores a marked copy of the item that was
                // passed in, not of the list element.
                if(beaconRes in 200..204){
                    val mutList = (_tblList.value ?: emptyList()).toMutableList()
                    val i = mutList.indexOfFirst { it.data.id == id }
                    if(i!=-1){
                        mutList[i] = news.copy(
                            marked = true
                        )
                        _tblList.value = mutList
                    }
                }
                println("Result visible-> ${links.values.filter { it>=0 }.size} code rec: ${links.values.filter { it>0 }.size}")
            } catch (e: Exception) {
                // A thrown send puts the link back to -1, so the next updateVisible retries it.
                links[visible] = -1

            }

        }

    }

    fun updateVisible(
       items: List<NewsTbl>
    ){
        items.forEach {
            val visible = it.visible
            if(links.contains(visible)){
                val state = links[visible]
                // Only -1 triggers a send. A pending 0 or any stored code, including a non-2xx
                // one, is skipped and never resent.
                if(state!=-1){
                    println("Already code-> ${it.data.id.take(20).drop(10)}-> ${links[visible]}")
                } else{
                    sendBeacon(it)
                }
            } else{
                // Items that were never bound are only logged and get no beacon.
                println("Not in list but visible -> ${it.data.id.take(20).drop(10)}-> mark: ${it.marked}")
            }
        }

    }

}
