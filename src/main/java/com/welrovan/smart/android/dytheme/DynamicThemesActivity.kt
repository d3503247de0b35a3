package com.welrovan.smart.android.dytheme

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welrovan.smart.android.dytheme.adapterx.DySectionThemesAdapter
import com.welrovan.smart.android.dytheme.adapterx.DySectionWallpapersAdapter
import com.welrovan.smart.android.dytheme.adapterx.DySectionedAdapter
import com.welrovan.smart.android.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.ThemeType
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.dytheme.model.DySectionItem
import com.welrovan.smart.android.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.dytheme.repository.DyRepository
import com.welrovan.smart.android.dytheme.repository.DyThemesRepository
import com.welrovan.smart.android.dytheme.repository.DyWallpapersRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The theme store: the theme sections (top, recent, by category, Play Store) and the wallpaper
 * sections in one grid, switched by two tabs; the next page loads at the end of the list. The app's
 * subclass calls init from its onCreate and brings the rewarded video that unlocks pro themes.
 */
open class DynamicThemesActivity : Activity() {

    fun interface RewardAdCallback {
        fun onComplete(success: Boolean)
    }

    protected val scope = MainScope()
    val themesRepository = DyThemesRepository()
    val wallpapersRepository = DyWallpapersRepository()
    private val recentThemes = mutableListOf<DyThemeEntity>()
    private var localThemes = listOf<DyThemeEntity>()
    private val recentWallpapers = mutableListOf<DyWallpaperEntity>()
    private var localWallpapers = listOf<DyWallpaperEntity>()
    private var categories = mapOf<String, String>()
    private var loaded = false
    private var showWallpapers = false
    private lateinit var recyclerView: RecyclerView
    lateinit var themesAdapter: DySectionThemesAdapter
    lateinit var wallpapersAdapter: DySectionWallpapersAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dy_themes)
    }

    protected open fun init(savedInstance: Bundle?) {
        recyclerView = findViewById(R.id.dy_list)
        themesAdapter = DySectionThemesAdapter(this, SPAN) { reload() }
        wallpapersAdapter = DySectionWallpapersAdapter(this, SPAN) { reload() }
        findViewById<View>(R.id.tab_themes).setOnClickListener { show(false) }
        findViewById<View>(R.id.tab_wallpapers).setOnClickListener { show(true) }
        findViewById<View>(R.id.btn_search).setOnClickListener { getSearchIntent()?.let { startActivity(it) } }
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                if (loaded && !rv.canScrollVertically(1)) loadMore()
            }
        })
        show(false)
        scope.launch {
            var success = false
            withContext(Dispatchers.IO) {
                themesRepository.load(applicationContext) { success = it }
                wallpapersRepository.load(applicationContext) {}
                categories = DyThemesDatabase.getDatabase(applicationContext).dyCategoriesDao().getCategories(TagType.Theme)
                    .associate { it.categoryId.toString() to it.name }
            }
            loaded = true
            contentLoaded()
            onLoadCompleted(success)
            loadMore()
        }
    }

    private fun show(wallpapers: Boolean) {
        showWallpapers = wallpapers
        val adapter: DySectionedAdapter<*> = if (wallpapers) wallpapersAdapter else themesAdapter
        recyclerView.layoutManager = GridLayoutManager(this, SPAN).apply { spanSizeLookup = adapter.spanSizeLookup }
        recyclerView.adapter = adapter
        findViewById<TextView>(R.id.tab_themes).alpha = if (wallpapers) 0.5f else 1f
        findViewById<TextView>(R.id.tab_wallpapers).alpha = if (wallpapers) 1f else 0.5f
        if (loaded) loadMore()
    }

    /** Shows what has loaded; the app holds this back while its open ad is on screen. */
    protected open fun contentLoaded() {
        findViewById<View>(R.id.dy_progress).visibility = View.GONE
        render()
    }

    protected open fun onLoadCompleted(success: Boolean) {}

    fun updateStatusColor() {
        window.statusBarColor = Color.BLACK
    }

    open fun getSearchIntent(): Intent? = null

    open fun isRewardVideoLoaded(): Boolean = false

    /** A pro theme offers the rewarded video that unlocks it. */
    open fun shouldShowWatchButton(dyThemeEntity: DyThemeEntity): Boolean = dyThemeEntity.isPro == 1

    /** Without an ads SDK no video plays, so nothing is unlocked. */
    protected open fun loadRewardVideo(callback: RewardAdCallback) {
        callback.onComplete(false)
    }

    protected open fun cancelRewardCallback() {}

    open fun startWatch(rewardAdCallback: RewardAdCallback) {
        loadRewardVideo(rewardAdCallback)
    }

    /** Opens a theme's detail; a locked pro theme first needs a rewarded video watched to the end. */
    fun openTheme(theme: DyThemeEntity) {
        if (theme.isPro != 1 || DyLocalPrefRepository.isUnlocked(this, theme.id)) {
            DyThemeDetailActivity.open(this, theme)
            return
        }
        val callback = RewardAdCallback { success ->
            if (success) {
                DyLocalPrefRepository.setUnlocked(this, theme.id)
                DyThemeDetailActivity.open(this, theme)
            } else cancelRewardCallback()
        }
        if (shouldShowWatchButton(theme)) {
            AlertDialog.Builder(this).setTitle(theme.name).setMessage(R.string.dy_pro_message)
                .setPositiveButton(R.string.dy_watch) { _, _ -> startWatch(callback) }
                .setNegativeButton(R.string.btn_not_now, null).show()
        } else loadRewardVideo(callback)
    }

    private fun reload() {
        (if (showWallpapers) wallpapersRepository else themesRepository).dispose(false)
        if (showWallpapers) recentWallpapers.clear() else recentThemes.clear()
        loadMore()
    }

    /** The next page of the shown list; the items kept on the device come after the last one. */
    private fun loadMore() {
        val wallpapers = showWallpapers
        val repository: DyRepository<*> = if (wallpapers) wallpapersRepository else themesRepository
        if (repository.isLoading() || !repository.canLoadMoreItem() && (if (wallpapers) localWallpapers else localThemes).isNotEmpty()) return
        val adapter: DySectionedAdapter<*> = if (wallpapers) wallpapersAdapter else themesAdapter
        adapter.setFooter(true, false)
        scope.launch {
            withContext(Dispatchers.IO) {
                if (wallpapers) wallpapersRepository.loadItems(applicationContext) { list, local ->
                    withContext(Dispatchers.Main) { if (local) localWallpapers = list.toList() else recentWallpapers += list }
                } else themesRepository.loadItems(applicationContext) { list, local ->
                    withContext(Dispatchers.Main) { if (local) localThemes = list.toList() else recentThemes += list }
                }
            }
            render()
            val empty = if (wallpapers) recentWallpapers.isEmpty() && localWallpapers.isEmpty() else recentThemes.isEmpty() && localThemes.isEmpty()
            adapter.setFooter(false, empty)
        }
    }

    private fun render() {
        if (!loaded) return
        val own = (themesRepository.getAllTopItems() + recentThemes + localThemes).filter { it.themeType == ThemeType.Dynamic }.distinctBy { it.uuid }
        themesAdapter.setSections(
            listOf(DySectionItem(getString(R.string.dy_section_top), themesRepository.getAllTopItems()),
                DySectionItem(getString(R.string.dy_section_recent), recentThemes.toList())) +
                    own.groupBy { it.categories.substringBefore(",") }.mapNotNull { (id, items) -> categories[id]?.let { DySectionItem(it, items) } } +
                    DySectionItem(getString(R.string.dy_section_play), localThemes.filter { it.themeType == ThemeType.PlayStore })
        )
        wallpapersAdapter.setSections(listOf(
            DySectionItem(getString(R.string.dy_section_top), wallpapersRepository.getAllTopItems()),
            DySectionItem(getString(R.string.dy_section_recent), recentWallpapers.toList()),
            DySectionItem(getString(R.string.dy_section_more), localWallpapers.filter { l -> recentWallpapers.none { it.uuid == l.uuid } })
        ))
    }

    override fun onResume() {
        super.onResume()
        if (!loaded) return
        // Downloads made in a detail screen show their mark when the store comes back.
        (themesRepository.getAllTopItems() + recentThemes + localThemes).forEach {
            it.downloaded = DyLocalPrefRepository.isDownloadedTheme(this, it.packageName)
        }
        (wallpapersRepository.getAllTopItems() + recentWallpapers + localWallpapers).forEach {
            it.downloaded = DyLocalPrefRepository.isDownloadedWallpaper(this, it.uuid)
        }
        themesAdapter = DySectionThemesAdapter(this, SPAN) { reload() }
        show(showWallpapers)
        render()
        wallpapersAdapter.updateWallId()
    }

    override fun onDestroy() {
        scope.cancel()
        themesRepository.dispose(true)
        wallpapersRepository.dispose(true)
        super.onDestroy()
    }

    companion object {
        const val SPAN = 3
    }
}
