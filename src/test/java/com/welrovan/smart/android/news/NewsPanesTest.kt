/*
 * Tests the left page's news panes inside a bare FragmentActivity, with NewsServer and
 * TrendsServer started on port 0 and their URLs written into the preferences the news, Taboola and
 * trends clients read. NewsListLayout for India and NewsTblListLayout are checked through their
 * view models and RecyclerView rows, and NewsLayout for other countries through its trends,
 * buttons and reload clock. listPane and taboolaPane set the country and build the pane, and row
 * forces a layout so a position has a view holder. After each test the host is destroyed and both
 * servers stopped; adapterRowOrder drives RVNewsAdapter on its own.
 */
package com.welrovan.smart.android.news

import android.app.SearchManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.welrovan.smart.android.news.adapter.RVNewsAdapter
import com.welrovan.smart.android.news.adapter.RVNewsAdapter.Companion.TYPE_CENTER_LOADING
import com.welrovan.smart.android.news.adapter.RVNewsAdapter.Companion.TYPE_EMPTY
import com.welrovan.smart.android.news.adapter.RVNewsAdapter.Companion.TYPE_LOAD_MORE
import com.welrovan.smart.android.news.adapter.RVNewsAdapter.Companion.TYPE_NATIVE_AD
import com.welrovan.smart.android.news.adapter.RVNewsAdapter.Companion.TYPE_NEWS
import com.welrovan.smart.android.news.adapter.RVNewsAdapter.Companion.TYPE_NEWS_TBL
import com.welrovan.smart.android.news.adapter.RVNewsAdapter.Companion.TYPE_NEWS_TBL_FIRST
import com.welrovan.smart.android.news.adapter.RVNewsAdapter.Companion.TYPE_NEWS_TOP
import com.welrovan.smart.android.news.adapter.RVNewsAdapter.Companion.TYPE_TRENDS
import com.welrovan.smart.android.news.api.NewsApiRepository
import com.welrovan.smart.android.news.model.AdapterItem
import com.welrovan.smart.android.news.model.News
import com.welrovan.smart.android.news.tbl.model.Events
import com.welrovan.smart.android.news.tbl.model.NewsTbl
import com.welrovan.smart.android.news.tbl.model.TblItem
import com.welrovan.smart.android.news.vm.TblNewsViewModel
import com.google.android.gms.ads.nativead.NativeAd
import com.welrovan.smart.android.news.tbl.api.TblRepository
import com.welrovan.smart.android.news.trends.TrendsApi
import com.welrovan.smart.android.news.utils.getLang
import com.welrovan.smart.android.news.utils.setNewsLanguage
import com.welrovan.smart.android.news.vm.FeedViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import stubs.server.NewsServer
import stubs.server.TrendsServer
import java.time.Duration

/** The left page's news panes, hosted in a plain activity, against the replacement news and trends servers. */
@RunWith(RobolectricTestRunner::class)
class NewsPanesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val news = NewsServer("stubs/server/data")
    private val trends = TrendsServer("stubs/server/data")
    private lateinit var ac: FragmentActivity
    /**
     * Records, in order, which of the listener's actions the pane triggered.
     */
    private val calls = mutableListOf<String>()
    private val listener = object : IOnNewsLayoutListener {
        override fun onSwithToGameClicked() { calls += "game" }
        override fun isProInstalled() = false
        override fun onSearchClicked() { calls += "search" }
        override fun onSearchSetting() {}
        override fun adUnitId() = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
    }

    @Before
    fun setUp() {
        news.start(0)
        // The URLs are written before any test builds a pane, so every client it makes talks to
        // these servers.
        app.getSharedPreferences(NewsApiRepository.PREFS, 0).edit()
            .putString(NewsApiRepository.KEY_API_URL, news.newsApiUrl())
            .putString(TblRepository.KEY_API_URL, news.tblApiUrl())
            .putString(TrendsApi.KEY_API_URL, trends.start(0)).commit()
        // English first, so the first page holds the server's English stories.
        setNewsLanguage(app, "en")
        ac = host.get()
    }

    // destroyed after each test, so nothing of its panes runs on into the next one
    private val host = Robolectric.buildActivity(FragmentActivity::class.java).setup()

    @After
    fun tearDown() {
        // The looper is idled after the destroy so work the panes posted runs before the servers
        // go away.
        host.pause().stop().destroy()
        shadowOf(getMainLooper()).idle()
        news.stop()
        trends.stop()
    }

    /**
     * Like StoreTestBase's idleUntil but with a 60 second default and 100 ms of looper time per
     * round.
     */
    private fun idleUntil(ms: Long = 60_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
        }
    }

    /**
     * The server and the GameZop preferences get the same country, so the pane and the server
     * agree.
     */
    private fun country(code: String) {
        news.country = code
        app.getSharedPreferences("GameZop", 0).edit().putString("countryCode", code).commit()
    }

    /**
     * Each child of trending_list is a TextView holding one numbered trend.
     */
    private fun trendsOf(pane: View) = pane.findViewById<LinearLayout>(R.id.trending_list)
        .let { l -> (0 until l.childCount).map { (l.getChildAt(it) as TextView).text.toString() } }

    private lateinit var vm: FeedViewModel
    private lateinit var rv: RecyclerView

    private fun headings() = vm.newsList.value!!.map { it.heading }

    /** NewsListLayout for "IN", shown once its first page and the trends are in. */
    private fun listPane(): NewsListLayout {
        country("IN")
        val pane = NewsListLayout(ac)
        ac.setContentView(pane)
        pane.create(ac, listener)
        vm = ViewModelProvider(ac).get(FeedViewModel::class.java)
        rv = pane.findViewById(R.id.rv_news)
        idleUntil { vm.loading.value == false }
        assertTrue(pane.onShow(true) {})
        idleUntil { vm.loading.value == false && headings().size == 20 && trendsOf(pane).isNotEmpty() }
        // and no load still on its way
        Thread.sleep(500)
        idleUntil { vm.loading.value == false }
        return pane
    }

    /** The Taboola pane of a country outside India, created in the host activity. */
    private fun taboolaPane(): NewsLayout {
        country("US")
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview" })
        val pane = NewsLayout(ac)
        ac.setContentView(pane)
        pane.create(ac, listener)
        return pane
    }

    /**
     * A scroll only requests a layout, so the list is measured and laid out at its own size to
     * bind the row before its holder is read.
     */
    private fun row(i: Int): View {
        rv.scrollToPosition(i)
        rv.measure(View.MeasureSpec.makeMeasureSpec(rv.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(rv.height, View.MeasureSpec.EXACTLY))
        rv.layout(rv.left, rv.top, rv.right, rv.bottom)
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    @Test
    fun listShowsTrendsLanguagesNewsAndRecommendedRows() {
        val pane = listPane()
        val en = news.news.filter { it["lang"] == "en" }.map { it["heading"] }
        // The first page is the first 20 English stories, in the server's order.
        assertEquals(en.take(20), headings())
        assertEquals("1. ipl score", trendsOf(pane)[0])
        val a = rv.adapter!!
        val types = (0 until a.itemCount).map { a.getItemViewType(it) }
        // Row 0 is trends and row 1 the top story; row 6 is the recommended row after the fifth
        // story.
        assertEquals(listOf(TYPE_TRENDS, TYPE_NEWS_TOP), types.take(2))
        assertEquals(TYPE_NEWS_TBL, types[6])
        val langs = row(1).findViewById<LanguagesLayout>(R.id.flow_languages)
        assertEquals(View.VISIBLE, langs.visibility)
        // The top row carries the language chips, seven of them.
        assertEquals(7, langs.findViewById<LinearLayout>(R.id.lin_layout_lang).childCount)
        assertEquals(en[0], row(1).findViewById<TextView>(R.id.textViewTitle).text)
        assertEquals(vm.tblList.value!![0].data.name, row(6).findViewById<TextView>(R.id.textViewTitle).text)
    }

    @Test
    fun endOfListLoadsTheNextPageAndPullToRefreshReloads() {
        val pane = listPane()
        // Reaching the last row asks for the next page, which adds 5 stories to make 25.
        rv.scrollToPosition(rv.adapter!!.itemCount - 1)
        idleUntil { headings().size == 25 && vm.loading.value == false }
        val refresh = pane.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        // SwipeRefreshLayout keeps its listener in a private field, so reflection reads it and
        // calls it as a pull would; the list then drops back to the first 20.
        val onRefresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (onRefresh.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertTrue(refresh.isRefreshing)
        idleUntil { headings().size == 20 && !refresh.isRefreshing }
    }

    @Test
    fun choosingALanguageReloadsInIt() {
        listPane()
        val chips = row(1).findViewById<LinearLayout>(R.id.lin_layout_lang)
        // a next page that the scroll asked for lands before the language changes
        idleUntil { vm.loading.value == false }
        Thread.sleep(500)
        idleUntil { vm.loading.value == false }
        (0 until chips.childCount).map { chips.getChildAt(it) }.first { it.tag == "hi" }.performClick()
        val hi = news.news.filter { it["lang"] == "hi" }.map { it["heading"] }
        // the list starts again in Hindi (a page of the old language still on its way may follow it)
        try {
            idleUntil { vm.loading.value == false && headings().take(hi.size) == hi }
        } catch (e: IllegalStateException) {
            // A timeout is turned into an assertion failure that shows the loading flag and the
            // headings.
            throw AssertionError("loading=${vm.loading.value} headings=${headings()}", e)
        }
        assertEquals("hi", getLang(app))
    }

    @Test
    fun reportMenuSendsTheReasonAndDropsTheStory() {
        listPane()
        // Story 1 is at row 2, since row 0 holds the trends.
        val story = vm.newsList.value!![1]
        row(2).findViewById<View>(R.id.newsMore).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.menu_report))
        idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val reasons = dialog.findViewById<RadioGroup>(R.id.dialog_radio_group)
        assertEquals(listOf("Other", "Duplicate story", "Fake news", "Offensive or hateful", "Spam or misleading"),
            (0 until reasons.childCount).map { (reasons.getChildAt(it) as RadioButton).text })
        (reasons.getChildAt(2) as RadioButton).isChecked = true
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // The reported story must leave the list, and only one report must reach the server.
        idleUntil { vm.newsList.value!!.none { it.id == story.id } }
        assertEquals(story.id, (news.reports.single()["newsId"] as Number).toLong())
        assertEquals(3, (news.reports.single()["reasonId"] as Number).toInt())
        assertEquals(app.getString(R.string.dy_msg_report_submitted), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun tappingARowOpensTheFullPage() {
        listPane()
        val story = vm.newsList.value!![0]
        // Row 1 holds story 0, so its URL is the one passed to the full page.
        row(1).findViewById<View>(R.id.itemRoot).performClick()
        val opened = shadowOf(ac).nextStartedActivity
        assertEquals(FullNewsActivity::class.java.name, opened.component!!.className)
        assertEquals(story.url, opened.getStringExtra(FullNewsActivity.EXTRA_URL))
    }

    @Test
    fun newsLayoutShowsTrendsAndStaysUsableWhenTaboolaFails() {
        val pane = taboolaPane()
        assertTrue(pane.onShow(true) {})
        // Eight trends are expected, each numbered from 1.
        idleUntil { trendsOf(pane).size == 8 }
        assertEquals("1. election results", trendsOf(pane)[0])
        assertEquals(View.VISIBLE, pane.findViewById<View>(R.id.frame_in_taboola).visibility)
        assertFalse(pane.isTaboola())

        // The number is dropped from the query: "1. election results" is searched for as "election
        // results".
        pane.findViewById<LinearLayout>(R.id.trending_list).getChildAt(0).performClick()
        val search = shadowOf(ac).nextStartedActivity
        assertEquals(Intent.ACTION_WEB_SEARCH, search.action)
        assertEquals("election results", search.getStringExtra(SearchManager.QUERY))
        // The game button and the search bar go to the listener, in the order they are tapped.
        pane.findViewById<View>(R.id.fab_to_game).performClick()
        pane.findViewById<View>(R.id.mt_searchbar).performClick()
        assertEquals(listOf("game", "search"), calls)
    }

    @Test
    fun aUnitBuiltWhenTheNetworkComesBackFetchesItsContent() {
        val pane = taboolaPane()
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // The network is kept so it can be put back after being cleared.
        val network = cm.activeNetworkInfo
        // the first fetch is left unanswered, as one that went well would leave it
        pane.onShow(true) {}
        shadowOf(cm).setActiveNetworkInfo(null)
        pane.onShow(true) {}
        shadowOf(cm).setActiveNetworkInfo(network)
        pane.onShow(true) {}
        shadowOf(getMainLooper()).idle()
        // the new unit fetched: the stand-in's answer, a failure, set the reload clock back to 0
        assertEquals(0L, NewsLayout::class.java.getDeclaredField("lastOpenTime").apply { isAccessible = true }.get(pane))
    }

    @Test
    fun aListThatCameUpEmptyLoadsWhenShownAgain() {
        country("IN")
        val prefs = app.getSharedPreferences(NewsApiRepository.PREFS, 0)
        // the APIs can't be reached at first; the country the news API saw last was India
        prefs.edit().putString("news_country", "IN").putString(NewsApiRepository.KEY_API_URL, "http://127.0.0.1:1/")
            .putString(TblRepository.KEY_API_URL, "http://127.0.0.1:1/").commit()
        val pane = NewsListLayout(ac)
        ac.setContentView(pane)
        pane.create(ac, listener)
        vm = ViewModelProvider(ac).get(FeedViewModel::class.java)
        idleUntil { vm.loading.value == false }
        assertTrue(pane.onShow(true) {})
        idleUntil { vm.loading.value == false }
        assertEquals(emptyList<String>(), headings())
        // Hidden, pointed at the test servers, then shown again: the list that came up empty must
        // now load its 20 stories.
        pane.onHide()
        prefs.edit().putString(NewsApiRepository.KEY_API_URL, news.newsApiUrl()).putString(TblRepository.KEY_API_URL, news.tblApiUrl()).commit()
        pane.onShow(true) {}
        idleUntil { vm.loading.value == false && headings().size == 20 }
    }

    @Test
    fun hidingTheListBeforeItsCreateIsHarmless() {
        // onHide on a pane that create was never called on must not throw.
        NewsListLayout(ac).onHide()
    }

    @Test
    fun tblListShowsRecommendationsAndLoadsMoreAtTheEnd() {
        country("US")
        val pane = NewsTblListLayout(ac)
        ac.setContentView(pane)
        pane.create(ac, listener)
        val tvm = ViewModelProvider(ac).get(TblNewsViewModel::class.java)
        rv = pane.findViewById(R.id.rv_news)
        idleUntil { tvm.loading.value == false }
        assertTrue(pane.onShow(true) {})
        // A page here holds 10 recommendations, and scrolling to the end brings the second page,
        // 20 in all.
        idleUntil { tvm.loading.value == false && tvm.tblList.value!!.size == 10 }
        assertEquals(tvm.tblList.value!![0].data.name, row(1).findViewById<TextView>(R.id.textViewTitle).text)
        rv.scrollToPosition(rv.adapter!!.itemCount - 1)
        idleUntil { tvm.loading.value == false && tvm.tblList.value!!.size == 20 }
    }

    @Test
    fun adapterRowOrder() {
        // A bare adapter, outside any pane.
        val a = RVNewsAdapter(ac, "unit", true, {}, {}, {})
        fun types() = (0 until a.itemCount).map { a.getItemViewType(it) }
        // With nothing submitted, the trends row is followed by the centred loading row.
        assertEquals(listOf(TYPE_TRENDS, TYPE_CENTER_LOADING), types())
        val n = (1..6L).map { News(it, "h$it", "", "", "", "", "", "u$it") }
        val t = (1..2).map { NewsTbl(TblItem("id$it", "t$it", null, "", "", 0, emptyList(), Events("")), false, "", "") }
        // a recommended row after every fifth story, the loading row last
        a.submitList(n, t, true)
        assertEquals(listOf(TYPE_TRENDS, TYPE_NEWS_TOP, TYPE_NEWS, TYPE_NEWS, TYPE_NEWS, TYPE_NEWS, TYPE_NEWS_TBL, TYPE_NEWS, TYPE_LOAD_MORE), types())
        // A NativeAd that returns null from each getter, put into the private adItem field by
        // reflection so the adapter has an ad to place.
        val ad = object : NativeAd() {
            override fun getStarRating() = null; override fun getIcon() = null; override fun getAdvertiser() = null
            override fun getHeadline() = null; override fun getBody() = null; override fun getCallToAction() = null
            override fun getMediaContent() = null; override fun destroy() {}
        }
        RVNewsAdapter::class.java.getDeclaredField("adItem").apply { isAccessible = true }.set(a, AdapterItem.AdItem(ad))
        // With an ad and two stories the ad goes after the top story; false adds no loading row.
        a.submitList(n.take(2), emptyList(), false)
        assertEquals(listOf(TYPE_TRENDS, TYPE_NEWS_TOP, TYPE_NATIVE_AD, TYPE_NEWS), types())
        // With no stories and no flag only the trends row is left.
        a.submitList(emptyList(), emptyList(), false)
        assertEquals(listOf(TYPE_TRENDS), types())
        // With setLoadCMM(false) and only recommendations, the first has its own row type and the
        // ad follows it.
        a.setLoadCMM(false)
        a.submitList(emptyList(), t, false)
        assertEquals(listOf(TYPE_TRENDS, TYPE_NEWS_TBL_FIRST, TYPE_NATIVE_AD, TYPE_NEWS_TBL), types())
        // After onHide, an empty list with the flag shows the centred loading row again.
        a.onHide()
        a.submitList(emptyList(), emptyList(), true)
        assertEquals(listOf(TYPE_TRENDS, TYPE_CENTER_LOADING), types())
        // empty() puts the empty row after the trends row.
        a.empty()
        assertEquals(listOf(TYPE_TRENDS, TYPE_EMPTY), types())
    }
}
