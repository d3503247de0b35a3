/*
 * Checks store rules that span several calls against the ThemesServer. The first test re-registers
 * when the server forgets the stored uuid. Others cover init failing when the domain can't be
 * reached, listing the themes kept in the database when there is no network, and fetching masters
 * only when the server's tags are newer. Each test starts from StoreTestBase's fresh install, and
 * await runs the suspending calls off the main thread.
 */
package com.welrovan.smart.android.dytheme

import android.net.ConnectivityManager
import com.welrovan.smart.android.BuildConfig
import com.welrovan.smart.android.dytheme.api.DyApiService
import com.welrovan.smart.android.dytheme.db.InitResult
import com.welrovan.smart.android.dytheme.db.QueryType
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.repository.DyThemesRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StoreRulesTest : StoreTestBase() {

    /**
     * Reads the uuid from the same preference file and key that ThemeStoreTest checks after
     * initAct; it reads empty before any registration.
     */
    private fun uuid() = app.getSharedPreferences("dyThemeApp", 0).getString("uuid", "")

    @Test
    fun anUnknownUserIsRegisteredAgainAndTheCallRetried() {
        assertTrue(await { DyApiService.initAct(app) })
        val first = uuid()
        // a new start: the client is built again from the stored uuid, without registering
        DyApiService.apiService = null
        // The user count is read after the client was dropped, so the search below must be served
        // without adding a user.
        val users = server.userCount()
        assertEquals(1, await { DyApiService.searchThemeQuery(app, "forest", 1) }.first.size)
        assertEquals(users, server.userCount())
        // Once the server no longer knows the stored uuid, the category call has to register again
        // and retry: it must still return both themes over 2 pages, and the stored uuid must
        // change.
        server.forgetUsers()
        val (themes, pages) = await { DyApiService.getThemesByTypeId(app, QueryType.CATEGORY, 1, 1) }
        assertEquals(listOf("Ocean Blue", "Forest") to 2, themes.map { it.name } to pages)
        assertNotEquals(first, uuid())
    }

    @Test
    fun initGivesUpAfterTwoFailedCountryLookups() {
        // Nothing is expected to answer on port 1 of the loopback address; freshInstall sets the
        // domain back to the server before the next test.
        BuildConfig.DY_DOMAIN = "http://127.0.0.1:1/"
        assertEquals(InitResult.ATTEMPT_FAILED, await { DyApiService.init(app) })
        assertTrue(uuid().isNullOrEmpty())
    }

    @Test
    fun offlineTheStoreListsTheThemesKeptFromEarlierLoads() {
        val repo = DyThemesRepository()
        // The database is filled first, through every page, so there is something to list once
        // offline.
        loadAll(repo) { repo.load(app, it) }
        // With no active network info the shadow ConnectivityManager reports no connection.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // A new repository, so no paging state of the online one carries over.
        val offline = DyThemesRepository()
        val local = await { val got = mutableListOf<DyThemeEntity>(); offline.loadItems(app) { list, _ -> got += list }; got }
        // The four themes of the server's pages come first, then the two Play themes, all from
        // what the earlier load kept.
        assertEquals(listOf("Ocean Blue", "Forest", "Midnight", "Aurora", "Classic Gold", "Classic Night"), local.map { it.name })
        assertFalse(offline.canLoadMoreItem())
    }

    @Test
    fun mastersAreFetchedOnlyWhenTheServerHasNewerOnes() {
        val prefs = app.getSharedPreferences("dyThemeApp", 0)
        assertTrue(await { var ok = false; DyThemesRepository().load(app) { ok = it }; ok })
        // the server's Neon tag is newer than the masters of the assets
        assertTrue(prefs.contains("storage_url_Theme"))
        // With the key removed, a second load that fetched masters again would write it back; the
        // test expects it to stay absent.
        prefs.edit().remove("storage_url_Theme").commit()
        assertTrue(await { var ok = false; DyThemesRepository().load(app) { ok = it }; ok })
        assertFalse(prefs.contains("storage_url_Theme"))
    }
}
