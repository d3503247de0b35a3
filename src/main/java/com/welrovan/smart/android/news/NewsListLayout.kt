/*
 * Shows a news feed in a RecyclerView with pull-to-refresh, a floating game button and banner that
 * hide on scroll, and a dialog for reporting an item. create builds the adapter, gets the
 * activity-scoped FeedViewModel once and, after its first init callback, observes the newsList,
 * tblList and loading data, resubmitting all three to the adapter on any change. Scrolling reports
 * visible items and asks for more data near the end. onShow either initializes the feed or
 * refreshes it and scrolls to the top, while onHide passes hiding on to the adapter and, for a
 * loaded feed, to the view model.
 */
package com.welrovan.smart.android.news

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.welrovan.smart.android.news.adapter.RVNewsAdapter
import com.welrovan.smart.android.news.model.News
import com.welrovan.smart.android.news.model.ReasonModel
import com.welrovan.smart.android.news.vm.FeedViewModel
import com.taboola.android.TBLPublisherInfo
import com.taboola.android.Taboola
import me.crosswall.lib.coverflow.core.Utils

class NewsListLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : BaseNewsLayout(context, attrs, defStyleAttr) {

    private val recyclerView: RecyclerView
    private val btnFab: FloatingActionButton
    private val imgBanner: FloatingActionImage
    private lateinit var viewModel: FeedViewModel

    private var adapter: RVNewsAdapter? = null

    /**
     * Running sum of vertical scroll deltas that is never reset, so button visibility follows net
     * distance from the first position, e.g. 300 px down then 100 px up leaves 200.
     */
    private var totalScroll = 0

    private val refreshLayout: SwipeRefreshLayout

    private var showAds: Boolean = false

    /**
     * Set once an init callback reports success; it gates load-more and makes onShow refresh
     * instead of running init again.
     */
    private var feedInitialized: Boolean = false
    /**
     * True once either observed list has been non-empty, and set back to false only by a failed
     * init in create; it picks between resetSession and loadInitial in onShow and gates the view
     * model's onHide.
     */
    private var feedLoaded: Boolean = false

    init {
        View.inflate(context, R.layout.layout_news_list, this)
        recyclerView = findViewById(R.id.rv_news)
        btnFab = findViewById(R.id.fab_to_game)
        imgBanner = findViewById(R.id.fab_gamezop_banner)

        refreshLayout = findViewById(R.id.swipe_refresh)

    }

    override fun isTaboola(): Boolean {
        return false
    }

    /**
     * Builds one radio button per reason with the reason id in its tag; on submit the checked
     * button's tag and the typed text are reported, and nothing is sent when no button is checked
     * (id -1) or the tag is not an Int.
     */
    private fun showReportDialog(ac: Activity, news: News, items: List<ReasonModel>) {
        val dialogView = ac.layoutInflater.inflate(R.layout.alert_report_news, null)
        val rgItems = dialogView.findViewById<RadioGroup>(R.id.dialog_radio_group)
        val edtText = dialogView.findViewById<EditText>(R.id.dialog_input)

                items.map {
                    val btn = RadioButton(ac)
                    // A generated id lets the group track the checked button and lets the submit
                    // handler find it again.
                    btn.id = View.generateViewId()
                    btn.text = it.name
                    btn.tag = it.id
                    rgItems.addView(btn)
                }

                AlertDialog.Builder(ac)
                    .setView(dialogView)
                    .setPositiveButton(R.string.dy_btn_submit) { _, _ ->

                        val id = rgItems.checkedRadioButtonId
                        val description = edtText.text.toString()

                        if (id != -1) {
                            val reasonId =
                                dialogView.findViewById<RadioButton>(id).tag
                            if (reasonId is Int) {
                                viewModel.reportNews(ac, news, reasonId, description)
                            }
                        }
                    }
                    .setNegativeButton(R.string.btn_cancel, null)
                    .create()
                    .show()
    }

    /**
     * Each call builds a new adapter and replaces the click and scroll listeners, but the view
     * model is fetched and observed only on the first call.
     */
    override fun create(ac: Activity, listener: IOnNewsLayoutListener) {

        val adUnitId = listener.adUnitId()

        adapter = RVNewsAdapter(
            ac, adUnitId, false,
            {
                // The adapter can bind items before the view model is assigned further down, so
                // this callback checks first.
                if (::viewModel.isInitialized) {
                    viewModel.onNewsBind(it)
                }
            },
            {
                if (::viewModel.isInitialized) {
                    viewModel.changeLanguage(ac, it)
                }
            },
            {news ->
                viewModel.loadReasons(ac) { items ->
                    showReportDialog(ac, news, items)
                }
            }
        ).also {
            recyclerView.adapter = it
        }

        if (!::viewModel.isInitialized) {
            // Scoping to the activity makes this layout share one view model instance with other
            // users of that activity; the cast throws if the activity is not a FragmentActivity.
            viewModel = ViewModelProvider(ac as FragmentActivity).get(FeedViewModel::class.java)

            viewModel.init(ac) { success, loadedCache ->
                adapter?.setLoadCMM(loadedCache)
                if (success) {
                    feedInitialized = true
                } else {
                    feedLoaded = false
                    adapter?.empty()
                }
                // Observers are registered after init reports back, whether it succeeded or not.
                startObserve(ac)
            }
        }

        btnFab.setImageResource(R.drawable.ic_mt_game)
        btnFab.setOnClickListener {
            listener.onSwithToGameClicked()
        }

        findViewById<View>(R.id.mt_searchbar).setOnClickListener {
            listener.onSearchClicked()
        }

        // 75 dp converted to pixels is the scroll distance past which the button and banner hide.
        val offsetY = Utils.dpToPx(ac.resources, 75)
        // A repeated create replaces the listener of the one before rather than adding a second.
        recyclerView.clearOnScrollListeners()
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(rv, dx, dy)
                totalScroll += (dy)
                // At a density of 2 the threshold is 150 px: a total of 160 hides both views, and
                // scrolling back to 150 or less shows them again.
                if (totalScroll > offsetY) {
                    btnFab.hide(true)
                    imgBanner.hide(true)
                } else {
                    btnFab.show(true)
                    imgBanner.show(true)
                }

                val layoutManager = rv.layoutManager as? LinearLayoutManager ?: return
                val totalItem = layoutManager.itemCount
                var lastVisibleItem = layoutManager.findLastVisibleItemPosition()

                val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()

                // The adapter maps the visible positions to items; only a non-empty result is
                // passed on.
                adapter?.getVisibleBetween(firstVisibleItem, lastVisibleItem)?.let {
                    if (it.isNotEmpty()) {
                        viewModel.updateVisible(it)
                    }
                }

                // Load more once the last visible item is within 3 of the end
                if (feedInitialized && viewModel.loading.value != true) {
                    // Example: with 20 items and last visible position 17, 17 + 3 = 20 reaches the
                    // count, so more is requested; at 16 the sum is 19 and nothing happens.
                    lastVisibleItem += 3
                    if (totalItem <= lastVisibleItem) {
                        // Posting runs the load after the current scroll callback returns instead
                        // of during it.
                        rv.post {
                            viewModel.loadMoreData(ac)
                        }
                    }
                }

            }
        })

        refreshLayout.setOnRefreshListener {
            refreshLayout.isRefreshing = true
            // The spinner is turned off by the loading observer once loading becomes false.
            viewModel.loadInitial(ac)
        }

        showAds = !listener.isProInstalled()
    }

    private fun updateAdapter() {
        adapter?.let {
            // Lists not yet set count as empty, and a loading value that is null counts as not
            // loading.
            val newsList = viewModel.newsList.value ?: emptyList()
            val tbList = viewModel.tblList.value ?: listOf()

            it.submitList(newsList, tbList, viewModel.loading.value == true)
        }
    }

    private fun startObserve(ac: FragmentActivity) {
        // The activity is the lifecycle owner, so updates stop when it is destroyed.
        viewModel.newsList.observe(ac) {
            if (!feedLoaded) {
                feedLoaded = it.isNotEmpty()
            }

            updateAdapter()
        }
        viewModel.tblList.observe(ac) {
            if (!feedLoaded) {
                feedLoaded = it.isNotEmpty()
            }
            updateAdapter()
        }

        viewModel.loading.observe(ac) {
            if (!it) {
                refreshLayout.isRefreshing = false
            }

            updateAdapter()
        }
    }

    /**
     * Retries init only when the view model exists but no init has succeeded yet; unlike onShow,
     * it loads no data afterwards.
     */
    override fun onShowDelayed(runnable: Runnable) {
        if (::viewModel.isInitialized) {
            if (!feedInitialized) {
                viewModel.init(context) { success, preCache ->
                    adapter?.setLoadCMM(preCache)
                    if (success) {
                        feedInitialized = true
                    }
                }
            }
        }
    }

    /**
     * Returns true only when the context is a FragmentActivity and the view model exists; the
     * runnable runs unless the context is not a FragmentActivity.
     */
    override fun onShow(showAds: Boolean, runnable: Runnable): Boolean {
        this.showAds = showAds

        if (context !is FragmentActivity) {
            return false
        }

        if (::viewModel.isInitialized) {
            if (!feedInitialized) {
                viewModel.init(context) { success, preCache ->
                    adapter?.setLoadCMM(preCache)

                    if (success) {
                        feedInitialized = true

                        adapter?.update(showAds)

                        // After a late successful init the first page is loaded here, since no
                        // load has run yet.
                        viewModel.loadInitial(context)
                    }
                }
            } else {
                adapter?.update(showAds)

                // A feed that already showed items starts a new session; one that never got items
                // is loaded from scratch.
                if (feedLoaded) {
                    viewModel.resetSession(context)
                } else {
                    viewModel.loadInitial(context)
                }

                // Each repeat show brings the list back to its first item.
                recyclerView.smoothScrollToPosition(0)
            }

            runnable.run()
            return true
        }

        runnable.run()
        return false
    }

    override fun onHide() {
        adapter?.onHide()
        // A feed that never loaded has nothing to clear, and the loading mark of the view model's
        // onHide would block the loadInitial that the next onShow runs for it.
        if (::viewModel.isInitialized && feedLoaded) {
            viewModel.onHide()
        }
    }

    override fun destroy() {
        // Only the adapter is released here; the view model is owned by the activity's
        // ViewModelProvider scope.
        adapter?.onDestroy()
    }

    companion object {
        @JvmStatic
        fun initTaboola() {
            Taboola.init(TBLPublisherInfo("YOUR_TABOOLA_PUBLISHER_ID"))
        }
    }
}
