/*
 * Searches the theme store and shows matching themes, then wallpapers, in one grid. Both section
 * adapters sit in a ConcatAdapter, and the span lookup routes each position to the adapter that
 * owns it. search fetches every page of both kinds of result on the IO dispatcher, then sets both
 * sections on the main thread. scope is cancelled in onDestroy.
 */
package com.welrovan.smart.android.settings.ui

import android.app.Activity
import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welrovan.smart.android.R
import com.welrovan.smart.android.dytheme.DynamicThemesActivity
import com.welrovan.smart.android.dytheme.adapterx.DySectionThemesAdapter
import com.welrovan.smart.android.dytheme.adapterx.DySectionWallpapersAdapter
import com.welrovan.smart.android.dytheme.api.DyApiService
import com.welrovan.smart.android.dytheme.model.DySectionItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The store's search: the themes and the wallpapers whose names match the query. */
class SearchThemesActivity : Activity() {

    private val scope = MainScope()
    private lateinit var themesAdapter: DySectionThemesAdapter
    private lateinit var wallpapersAdapter: DySectionWallpapersAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_themes)
        // The adapters' callback runs the current query again.
        themesAdapter = DySectionThemesAdapter(this, DynamicThemesActivity.SPAN) { search() }
        wallpapersAdapter = DySectionWallpapersAdapter(this, DynamicThemesActivity.SPAN) { search() }
        val list = findViewById<RecyclerView>(R.id.dy_list)
        list.adapter = androidx.recyclerview.widget.ConcatAdapter(themesAdapter, wallpapersAdapter)
        list.layoutManager = GridLayoutManager(this, DynamicThemesActivity.SPAN).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                // Positions past the themes are shifted back by themesAdapter.itemCount. With 10
                // theme rows, position 12 asks the wallpapers lookup for its position 2.
                override fun getSpanSize(position: Int) = if (position < themesAdapter.itemCount)
                    themesAdapter.spanSizeLookup.getSpanSize(position)
                else wallpapersAdapter.spanSizeLookup.getSpanSize(position - themesAdapter.itemCount)
            }
        }
        // Returns true, consuming the event, only for the search action. Other editor actions get
        // the default handling.
        findViewById<EditText>(R.id.search_query).setOnEditorActionListener { _, action, _ ->
            (action == EditorInfo.IME_ACTION_SEARCH).also { if (it) search() }
        }
        findViewById<TextView>(R.id.btn_search).setOnClickListener { search() }
    }

    /** Every page of both kinds of results; an empty query searches nothing. */
    private fun search() {
        val query = findViewById<EditText>(R.id.search_query).text.toString().trim()
        if (query.isEmpty()) return
        themesAdapter.setFooter(true, false)
        scope.launch {
            // All theme pages are fetched before the first wallpaper page is requested.
            val (themes, wallpapers) = withContext(Dispatchers.IO) {
                all { DyApiService.searchThemeQuery(applicationContext, query, it) } to
                        all { DyApiService.searchWallpaperQuery(applicationContext, query, it) }
            }
            themesAdapter.setSections(listOf(DySectionItem(getString(R.string.dy_section_themes), themes)))
            wallpapersAdapter.setSections(listOf(DySectionItem(getString(R.string.dy_section_wallpapers), wallpapers)))
            themesAdapter.setFooter(false, themes.isEmpty() && wallpapers.isEmpty())
        }
    }

    /**
     * Requests pages 1, 2, 3 and so on until the page count from the latest response is passed or
     * a page comes back empty. For example, pages = 3 fetches pages 1 to 3. Page 1 is always
     * requested, even when it reports 0 pages.
     */
    private suspend fun <T> all(page: suspend (Int) -> Pair<List<T>, Int>): List<T> {
        val items = mutableListOf<T>()
        var number = 1
        do {
            val (list, pages) = page(number)
            items += list
        } while (++number <= pages && list.isNotEmpty())
        return items
    }

    override fun onDestroy() {
        // Cancelling stops a pending search from setting sections on a destroyed activity.
        scope.cancel()
        super.onDestroy()
    }
}
