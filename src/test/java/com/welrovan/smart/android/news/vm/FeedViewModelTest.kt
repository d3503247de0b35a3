/*
 * These tests run a FeedViewModel through its real repositories against a NewsServer started for
 * each test, and check what the feed shows. setUp writes the server's news and recommendation API
 * URLs into shared preferences and sets the news language to English before any view model is
 * built. The helper idleUntil pumps the Robolectric main looper and sleeps in real time until a
 * condition holds, so network threads and main-thread posts both make progress. started() waits
 * for init's callback and then for loading to turn false, and loaded() adds a first loadInitial.
 * Expected ids come from the server's own fixture news, filtered by language, so the assertions
 * follow the data files.
 */
package com.welrovan.smart.android.news.vm

import android.app.Activity
import android.content.Context
import android.os.Looper.getMainLooper
import android.preference.PreferenceManager
import android.webkit.WebView
import com.welrovan.smart.android.R
import com.welrovan.smart.android.news.api.NewsApiRepository
import com.welrovan.smart.android.news.model.ReasonModel
import com.welrovan.smart.android.news.tbl.TblRequestHelper
import com.welrovan.smart.android.news.tbl.api.TblRepository
import com.welrovan.smart.android.news.tbl.model.Events
import com.welrovan.smart.android.news.tbl.model.NewsTbl
import com.welrovan.smart.android.news.tbl.model.Sua
import com.welrovan.smart.android.news.tbl.model.TblItem
import com.welrovan.smart.android.news.utils.setNewsLanguage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import org.robolectric.shadows.ShadowToast
import stubs.server.NewsServer
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** FeedViewModel through the real repositories against the replacement news server on loopback. */
@RunWith(RobolectricTestRunner::class)
class FeedViewModelTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * The tests read the server's news, reports and beaconHits and set its country to steer the
     * view model.
     */
    private val server = NewsServer("stubs/server/data")
    /**
     * Values in each fixture map are untyped, so the id is cast to Number and converted to Long to
     * compare equal with the view model's ids.
     */
    private fun ids(lang: String) = server.news.filter { it["lang"] == lang }.map { (it["id"] as Number).toLong() }

    @Before
    fun setUp() {
        // The server is started before its URLs are read for the preferences below.
        server.start(0)
        // commit writes synchronously, so the repositories find the server URLs on their first
        // read in the test.
        ctx.getSharedPreferences(NewsApiRepository.PREFS, 0).edit()
            .putString(NewsApiRepository.KEY_API_URL, server.newsApiUrl())
            .putString(TblRepository.KEY_API_URL, server.tblApiUrl()).commit()
        // Tests expect English news unless they change it, matching ids("en").
        setNewsLanguage(ctx, "en")
    }

    @After
    fun tearDown() {
        // runCatching keeps a throwing stop from failing the test, for example when a test has
        // already stopped the server itself.
        runCatching { server.stop() }
    }

    private fun idleUntil(cond: () -> Boolean) {
        // This is a 60-second real-time deadline; check throws IllegalStateException with "timed
        // out" once it passes.
        val end = System.currentTimeMillis() + 60_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // idleFor advances the main looper's clock by 100 ms and runs the tasks that fall due,
            // so delayed posts fire; the short sleep lets background threads finish network calls.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
        }
    }

    /**
     * loading is compared with false, so a null value still counts as loading and the wait goes
     * on.
     */
    private fun FeedViewModel.await() = idleUntil { loading.value == false }

    /**
     * init reports two flags; the tests read the second as whether the country is served by cmm.
     * done is set only after the callback runs, and then the view model waits for its own loading
     * to end.
     */
    private fun started(callback: (Boolean, Boolean) -> Unit = { _, _ -> }): FeedViewModel {
        var done = false
        return FeedViewModel().apply {
            init(ctx) { a, b -> callback(a, b); done = true }
            idleUntil { done }
            await()
        }
    }

    private fun loaded() = started().apply { loadInitial(ctx); await() }

    @Test
    fun initPicksTheModeByCountryAndFallsBackToEnglish() {
        // French is set before init, yet languageCode ends up "en", so an unsupported language
        // falls back to English.
        setNewsLanguage(ctx, "fr")
        var cmm = false
        // With the server's default country the mode is BOTH and the cmm flag is true.
        val india = started { _, isCmm -> cmm = isCmm }
        assertEquals(NewsFeedMode.BOTH, india.currentMode)
        assertTrue(cmm)
        assertEquals("en", india.languageCode)

        // a second init looks the user agent data up again (it used to hang there)
        server.country = "US"
        val other = started { _, isCmm -> cmm = isCmm }
        assertEquals(NewsFeedMode.FEED, other.currentMode)
        assertFalse(cmm)
    }

    @Test
    fun loadInitialFillsNewsAndRecommendations() {
        val vm = loaded()
        // The first page holds 20 items, the first 20 English ids in fixture order.
        assertEquals(ids("en").take(20), vm.newsList.value!!.map { it.id })
        // Four recommendations arrive, each with a URL on the server's recommendation API and none
        // yet marked as seen.
        assertEquals(4, vm.tblList.value!!.size)
        assertTrue(vm.tblList.value!!.all { it.data.url.startsWith(server.tblApiUrl()) && !it.marked })
    }

    @Test
    fun loadMoreDataAppendsUntilTotalPagesAndPageZeroReplaces() {
        val vm = loaded()
        // One more page yields every English id, so the fixture holds more than 20 of them.
        vm.loadMoreData(ctx); vm.await()
        assertEquals(ids("en"), vm.newsList.value!!.map { it.id })
        vm.loadMoreData(ctx); vm.await() // page 2 of 2: empty, the end
        vm.loadMoreData(ctx); vm.await()
        // After three loadMoreData calls newsPage reads 3, and the list still holds each English
        // item once, so pages past the end add nothing.
        assertEquals(3, vm.newsPage)
        assertEquals(ids("en").size, vm.newsList.value!!.size)

        // loadInitial replaces the list with the first 20 items rather than appending them.
        vm.loadInitial(ctx); vm.await()
        assertEquals(ids("en").take(20), vm.newsList.value!!.map { it.id })
    }

    @Test
    fun changeLanguageReloadsInTheNewLanguage() {
        val vm = loaded()
        vm.changeLanguage(ctx, "hi"); vm.await()
        // The expected list is every Hindi item, so the Hindi fixture must fit in one page.
        assertEquals(ids("hi"), vm.newsList.value!!.map { it.id })
    }

    @Test
    fun reportNewsRemovesTheItemAndKeepsItOut() {
        // reportNews takes an Activity; a set-up activity supplies the string used in the toast
        // check.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val vm = loaded()
        val item = vm.newsList.value!![3]
        var reasons = emptyList<ReasonModel>()
        // Reasons load asynchronously, so the loop waits until the callback has delivered a
        // non-empty list.
        vm.loadReasons(ctx) { reasons = it }
        idleUntil { reasons.isNotEmpty() }
        vm.reportNews(activity, item, reasons.first().id, "not news")
        idleUntil { vm.newsList.value!!.none { it.id == item.id } }
        // single() fails on zero or several reports, so exactly one report reached the server,
        // carrying this item's id.
        assertEquals(item.id, (server.reports.single()["newsId"] as Number).toLong())
        assertEquals(activity.getString(R.string.dy_msg_report_submitted), ShadowToast.getTextOfLatestToast())

        vm.loadInitial(ctx); vm.await()
        val fresh = loaded()
        for (list in listOf(vm.newsList.value!!, fresh.newsList.value!!)) {
            // Both the reloaded and the new view model show 19 ids, the first 20 minus the
            // reported one, so the 21st item does not move up to fill the gap.
            assertEquals(ids("en").take(20) - item.id, list.map { it.id })
        }
    }

    @Test
    fun visibleItemsBeaconMarksItAndAFailedBeaconIsNotRetried() {
        val vm = loaded()
        // Each item is bound before it is reported visible, the order the adapter would use.
        val item = vm.tblList.value!![0]
        vm.onNewsBind(item)
        vm.updateVisible(listOf(item))
        idleUntil { vm.tblList.value!![0].marked }

        // The second item's visible URL has its tk value prefixed with "gone", and this beacon is
        // the one expected to fail.
        val failing = vm.tblList.value!![1].let { it.copy(visible = it.visible.replace("&tk=", "&tk=gone")) }
        // The token is the text after "&tk=", the key under which the server counts hits.
        val token = failing.visible.substringAfter("&tk=")
        vm.onNewsBind(failing)
        vm.updateVisible(listOf(failing))
        idleUntil { server.beaconHits[token] == 1 }
        // Reporting the same failed item as visible again must send no second request; 20 idle
        // rounds give any such request time to arrive.
        vm.updateVisible(listOf(failing))
        repeat(20) { shadowOf(getMainLooper()).idle(); Thread.sleep(10) }
        assertEquals(1, server.beaconHits[token])
        assertFalse(vm.tblList.value!![1].marked)
    }

    @Test
    fun withoutTheServerTheCachedNewsShows() {
        // A first online load fills the local cache that the offline view model reads.
        loaded()
        server.stop()
        val offline = started()
        // Offline, the view model shows the first 10 English items, each flagged isLocal.
        assertEquals(ids("en").take(10), offline.newsList.value!!.map { it.id })
        assertTrue(offline.newsList.value!!.all { it.isLocal })
        // A reload while the server is down keeps the same 10 cached items.
        offline.loadInitial(ctx); offline.await()
        assertEquals(ids("en").take(10), offline.newsList.value!!.map { it.id })
    }

    @Test
    fun consentFieldReadsTheKeysConsentHelperWrites() {
        val consent = ctx.getSharedPreferences("consent_info", 0)
        consent.edit().putBoolean("gdpr_applies", false).putString("consent_exists", "FALSE_CONSENT").commit()
        // When GDPR does not apply, only the existence flag is sent, under the key "exists".
        assertEquals(mapOf("exists" to "FALSE_CONSENT"), TblRequestHelper.buildConsentField(ctx))
        consent.edit().putBoolean("gdpr_applies", true).commit()
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("IABTCF_TCString", "CPz1AAA").commit()
        // When GDPR applies, the map holds gdprApplies and the TC string from default shared
        // preferences, and the existence flag is left out.
        assertEquals(mapOf("gdprApplies" to true, "tcString" to "CPz1AAA"), TblRequestHelper.buildConsentField(ctx))
    }

    /**
     * Builds a minimal unmarked recommendation with only the id and visible URL that the two tests
     * below need.
     */
    private fun tbl(id: String, visible: String) = NewsTbl(TblItem(id, "t", null, "", "", 0, emptyList(), Events("")), false, "", visible)

    @Test
    fun aVisibleItemWithAShortIdIsHandled() {
        // There is no assertion: the test passes if updateVisible accepts a three-character id
        // without throwing.
        FeedViewModel().updateVisible(listOf(tbl("id1", "http://127.0.0.1:1/v?tk=1")))
    }

    @Test
    fun anItemWithAShortLinkIsBoundAgain() {
        val vm = FeedViewModel()
        val item = tbl("1234567890123456789012345", "http://127.0.0.1:1/v?tk=1")
        vm.onNewsBind(item)
        // Binding the same 25-character item twice must not throw.
        vm.onNewsBind(item)
    }

    private fun lookUpUserAgent(into: MutableList<Sua>) =
        CoroutineScope(Dispatchers.Unconfined).launch { into += TblRequestHelper.loadSua(ctx) }

    @Test
    fun twoUserAgentLookupsAtOnceBothAnswer() {
        val got = mutableListOf<Sua>()
        lookUpUserAgent(got)
        lookUpUserAgent(got)
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6))
        // 6 seconds of looper time let both concurrent lookups finish, and each appends one
        // result.
        assertEquals(2, got.size)
    }

    /** Finishes each page a WebView loads and keeps its shadow, so a test can answer the page's script. */
    @Implements(WebView::class)
    class KeptWebView : ShadowWebView() {
        @Implementation
        override fun loadUrl(url: String?) { performSuccessfulPageLoadClientCallbacks(); super.loadUrl(url); kept += this }
        /**
         * The list lives in a companion object and outlasts a test, so its user clears it first.
         */
        companion object { val kept = mutableListOf<KeptWebView>() }
    }

    @Test
    @Config(shadows = [KeptWebView::class])
    fun aBrowserWithoutUserAgentDataLeavesNothingCached() {
        KeptWebView.kept.clear()
        val got = mutableListOf<Sua>()
        lookUpUserAgent(got)
        // One second of looper time lets the lookup create its WebView and evaluate the script,
        // whose callback the test then answers.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1))
        // the script's answer where navigator.userAgentData is missing: the plain user agent
        KeptWebView.kept.single().lastEvaluatedJavascriptCallback.onReceiveValue("\"Mozilla/5.0 (Linux; Android 14) Chrome/131.0.0.0 Mobile Safari/537.36\"")
        assertNotNull(got.singleOrNull())
        // A plain user-agent answer still gives one result but stores nothing under
        // user_agent_data_json.
        assertNull(ctx.getSharedPreferences("ua_ch_prefs", 0).getString("user_agent_data_json", null))
    }
}
