/*
 * Calls the theme API and DyThemesRepository directly against the ThemesServer and checks what
 * reaches the server, the database and the preferences. It covers registration, masters, top
 * themes, paging through to the Play themes, categories, trending, search, download size and zip
 * extraction, failed downloads, likes and reports. The repository is a field, built anew with each
 * test instance, and each test starts from StoreTestBase's fresh install.
 */
package com.welrovan.smart.android.dytheme

import com.welrovan.smart.android.dytheme.api.DyApiService
import com.welrovan.smart.android.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.dytheme.repository.DyThemesRepository
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThemeStoreTest : StoreTestBase() {

    private val repo = DyThemesRepository()

    @Test
    fun initRegistersAndStoresTheUuid() {
        val users = server.userCount()
        assertTrue(await { DyApiService.initAct(app) })
        assertFalse(app.getSharedPreferences("dyThemeApp", 0).getString("uuid", "").isNullOrEmpty())
        // Registration also stores the country, read back here from the GameZop preferences.
        assertEquals("US", app.getSharedPreferences("GameZop", 0).getString("countryCode", ""))
        // Exactly one user is added on the server.
        assertEquals(users + 1, server.userCount())
    }

    @Test
    fun loadsMastersTopThemesAndTheFirstPage() {
        assertTrue(await { var ok = false; repo.load(app) { ok = it }; ok })
        val db = DyThemesDatabase.getDatabase(app)
        // Minimal comes with the assets, Neon (newer on the server) with the master call
        assertEquals(listOf("Minimal", "Neon"), db.dyTagsDao().getTags(TagType.Theme).map { it.name })
        // Top themes keep the server's order, Midnight first.
        assertEquals(listOf("Midnight", "Ocean Blue", "Aurora"), repo.getAllTopItems().map { it.name })
        val page = await { val got = mutableListOf<DyThemeEntity>(); repo.loadItems(app) { list, _ -> got += list }; got }
        // The first page holds a single theme, and more pages remain.
        assertEquals(listOf("Ocean Blue"), page.map { it.name })
        assertTrue(repo.canLoadMoreItem())
    }

    @Test
    fun loadsNextPagesUntilTheLastThenThePlayThemes() {
        val (remote, local) = loadAll(repo) { repo.load(app, it) }
        assertEquals(listOf("Ocean Blue", "Forest", "Midnight", "Aurora"), remote.map { it.name })
        // Sorted, so the check doesn't depend on the order in which the local items arrive.
        assertEquals(listOf("Classic Gold", "Classic Night"), local.map { it.name }.sorted())
        assertFalse(repo.canLoadMoreItem())
    }

    @Test
    fun listsTheCategories() {
        val (categories, ok) = await { DyApiService.getCategories(app, "US", "", TagType.Theme, 0) }
        assertEquals(listOf("Nature", "Dark") to true, categories.map { it.name } to ok)
    }

    @Test
    fun listsTheTrendingThemes() {
        assertEquals(listOf("Midnight", "Ocean Blue"), await { repo.loadTrending(app, TagType.Theme) }.map { it.name }.take(2))
    }

    @Test
    fun searchesByName() {
        val (themes, pages) = await { DyApiService.searchThemeQuery(app, "ocean", 1) }
        assertEquals(listOf("Ocean Blue") to 1, themes.map { it.name } to pages)
    }

    @Test
    fun sizesDownloadsAndExtractsTheThemeZip() {
        assertTrue(await { var ok = false; repo.load(app) { ok = it }; ok })
        val theme = repo.getAllTopItems().first { it.name == "Midnight" }
        // The size is formatted with two decimals and its unit.
        assertEquals("669.00 B", await { repo.getDownloadSize(app, theme) })
        val downloads = server.count("themes", theme.id, "downloads")
        var done: Boolean? = null
        // The callback reports success as a Boolean; done stays null until it is called.
        repo.download(app, theme, true, {}) { ok, _ -> done = ok }
        idleUntil { done != null }
        val dir = DyLocalPrefRepository.getThemeDir(app, theme.packageName)
        // The zip holds a folder named like the theme dir, so theme.json ends up at
        // dir/dir.name/theme.json.
        assertTrue(done!! && File(dir, dir.name + "/theme.json").isFile)
        // Both the stored flag and the repository's own entity must now mark the theme downloaded.
        assertTrue(DyLocalPrefRepository.isDownloadedTheme(app, theme.packageName) && repo.getAllTopItems().first { it.id == theme.id }.isDownloaded)
        assertEquals(downloads + 1, server.count("themes", theme.id, "downloads"))
    }

    /** The result that download reports for a theme that the server does not list, held at the file path. */
    private fun downloadUnlisted(filePath: String): Boolean? {
        assertTrue(await { var ok = false; repo.load(app) { ok = it }; ok })
        // A copy of a real top theme with an id, uuid and package the server doesn't list, so only
        // the file path decides the outcome.
        val theme = repo.getAllTopItems().first().copy(id = 99, uuid = "th-x", packageName = "com.welrovan.theme.x", filePath = filePath)
        var done: Boolean? = null
        repo.download(app, theme, true, {}) { ok, _ -> done = ok }
        idleUntil { done != null }
        return done
    }

    @Test
    fun aMissingFileIsReportedAsAFailedDownload() {
        assertEquals(false, downloadUnlisted("themes/missing.zip"))
    }

    @Test
    fun aFileThatIsNoZipIsReportedAsAFailedDownload() {
        // The path names a PNG that exists, so the download succeeds but the extraction fails.
        assertEquals(false, downloadUnlisted("thumbs/aurora.png"))
    }

    @Test
    fun likeRaisesTheServerCount() {
        val likes = server.count("themes", 1, "likes")
        assertEquals("success", await { DyApiService.likeTheme(app, 1, {}) })
        assertEquals(likes + 1, server.count("themes", 1, "likes"))
    }

    @Test
    fun reportReachesTheServer() {
        // reportContent returns null here, and the server keeps every field as a string, with the
        // type written as "theme".
        assertNull(await { DyApiService.reportContent(app, 3, TagType.Theme, "Broken", "icons missing") })
        assertEquals(mapOf("id" to "3", "type" to "theme", "reason" to "Broken", "notes" to "icons missing"), server.reports.last())
    }
}
