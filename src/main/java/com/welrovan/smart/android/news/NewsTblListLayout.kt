/*
 * Shows a news feed in a swipe-to-refresh list backed by an activity-scoped view model, and loads
 * further pages as the user scrolls. create sets up the adapter, the view model, the buttons and
 * the scroll listener. The view model's init callback then starts observing the list and loading
 * state, and each change resubmits both to the adapter. onShow and onShowDelayed retry init until
 * it succeeds. The feedInitialized and feedLoaded flags gate paging and choose between a fresh
 * load and a session reset.
 */
package com.welrovan.smart.android.news

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.welrovan.smart.android.news.adapter.TblRVNewsAdapter
import com.welrovan.smart.android.news.vm.TblNewsViewModel
import me.crosswall.lib.coverflow.core.Utils

class NewsTblListLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
	BaseNewsLayout(context, attrs, defStyleAttr) {

	init {
		inflate(context, R.layout.layout_news_list, this)
	}

	private lateinit var viewModel: TblNewsViewModel
	private var adapter: TblRVNewsAdapter? = null
	private var feedInitialized = false
	private var feedLoaded = false
	private var totalScroll = 0

	private val recyclerView: RecyclerView = findViewById(R.id.rv_news)
	private val btnFab: FloatingActionButton = findViewById(R.id.fab_to_game)
	private val imgBanner: FloatingActionImage = findViewById(R.id.fab_gamezop_banner)
	private val refreshLayout: SwipeRefreshLayout = findViewById(R.id.swipe_refresh)

	override fun create(ac: android.app.Activity, listener: IOnNewsLayoutListener) {
		// The bind callback checks the view model because it is assigned only after the adapter.
		adapter = TblRVNewsAdapter(ac) { if (::viewModel.isInitialized) viewModel.onNewsBind(it) }
		recyclerView.adapter = adapter
		// The view model comes from the activity, so a repeated create reuses it and skips init
		// and observer setup.
		if (!::viewModel.isInitialized) {
			viewModel = ViewModelProvider(ac as FragmentActivity).get(TblNewsViewModel::class.java)
			// A failed init clears the feed and marks it unloaded, but observers start whether
			// init failed or succeeded.
			viewModel.init(ac) { done ->
				if (done) feedInitialized = true
				else {
					feedLoaded = false
					adapter?.empty()
				}
				startObserve(ac)
			}
		}

		btnFab.setImageResource(R.drawable.ic_mt_game)
		btnFab.setOnClickListener { listener.onSwithToGameClicked() }

		findViewById<View>(R.id.mt_searchbar)
			.setOnClickListener { listener.onSearchClicked() }

		val offsetY = Utils.dpToPx(ac.resources, 75)
		// A repeated create replaces the listener of the one before rather than adding a second.
		recyclerView.clearOnScrollListeners()
		recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
			override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
				super.onScrolled(rv, dx, dy)

				// totalScroll sums every dy. At density 2 the offset is 150 px, so the buttons
				// hide after 160 px of downward scroll and reappear after scrolling back 20 px.
				totalScroll += dy
				if (totalScroll > offsetY) {
					btnFab.hide(true)
					imgBanner.hide(true)
				} else {
					btnFab.show(true)
					imgBanner.show(true)
				}

				val layoutManager = rv.layoutManager as? LinearLayoutManager ?: return
				val itemCount = layoutManager.itemCount
				val lastItem = layoutManager.findLastVisibleItemPosition()
				val firstItem = layoutManager.findFirstVisibleItemPosition()

				adapter?.getVisibleBetween(firstItem, lastItem)?.let {
					if (it.isNotEmpty()) viewModel.updateVisible(it)
				}

				// Paging waits until init has succeeded and no load is running.
				if (!feedInitialized || viewModel.loading.value == true) return

				// Load the next page when the end of the list is near
				if (itemCount <= lastItem + 2) rv.post {
					viewModel.loadMoreData(ac)
				}
			}
		})
		refreshLayout.setOnRefreshListener {
			viewModel.loadInitial(ac)
		}
	}

	private fun updateAdapter() {
		adapter?.submitList(viewModel.tblList.value ?: emptyList(), viewModel.loading.value == true)
	}

	private fun startObserve(activity: FragmentActivity) {
		// feedLoaded turns true with the first non-empty list and stays true unless init later
		// fails.
		viewModel.tblList.observe(activity) { list ->
			if (!feedLoaded) feedLoaded = list!!.isNotEmpty()
			updateAdapter()
		}

		viewModel.loading.observe(activity) { load ->
			refreshLayout.isRefreshing = load
			updateAdapter()
		}
	}

	override fun onHide() {
		adapter?.onHide()
	}

	override fun onShowDelayed(runnable: Runnable) {
		// Init is retried only after create has run and while init has not yet succeeded.
		if (!::viewModel.isInitialized || feedInitialized) return
		viewModel.init(context) {
			if (it) feedInitialized = true
		}
	}

	override fun onShow(showAds: Boolean, runnable: Runnable): Boolean {
		// Without a FragmentActivity context the method returns false and the runnable never runs.
		if (context !is FragmentActivity) {
			return false
		}

		if (::viewModel.isInitialized) {
			if (feedInitialized) {
				adapter?.update(showAds)
				// With no non-empty list seen yet, the first page is loaded; otherwise only the
				// session is reset.
				if (!feedLoaded) viewModel.loadInitial(context)
				else viewModel.resetSession(context)
			} else {
				viewModel.init(context) {
					if (it) {
						feedInitialized = true
						viewModel.resetSession(context)
						adapter?.update(showAds)
					}
				}
			}
			// The method returns true once the view model exists, even while init is still
			// pending.
			runnable.run()
			recyclerView.smoothScrollToPosition(0)
			return true
		}

		// Before create, the runnable still runs but the result is false.
		runnable.run()
		return false
	}

	override fun isTaboola(): Boolean {
		return false
	}

	override fun destroy() {
		adapter?.onDestroy()
	}
}
