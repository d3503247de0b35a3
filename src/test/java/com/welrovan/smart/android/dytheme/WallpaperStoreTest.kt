/*
 * Checks DyWallpapersRepository and the wallpaper API against the ThemesServer: paging,
 * downloading a file byte for byte, likes, and search leaving out wallpapers whose status isn't
 * active.
 */
package com.welrovan.smart.android.dytheme

import com.welrovan.smart.android.dytheme.api.DyApiService
import com.welrovan.smart.android.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.dytheme.repository.DyWallpapersRepository
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class WallpaperStoreTest : StoreTestBase() {

    private val repo = DyWallpapersRepository()

    @Test
    fun loadsTheWallpapersPageByPage() {
        // Wallpapers have no local items, so only the remote list is checked.
        val (remote, _) = loadAll(repo) { repo.load(app, it) }
        assertEquals(listOf("Glacier", "Dunes"), remote.map { it.name })
        assertEquals(listOf("Glacier", "Dunes"), repo.getAllTopItems().map { it.name })
    }

    @Test
    fun downloadsTheWallpaperFile() {
        // Id 12 is Glacier, as the file compared below shows.
        val wallpaper = await { DyApiService.loadWallpaper(app, "12", "", {}, 0) }!!
        val downloads = server.count("wallpapers", 12, "downloads")
        var done: Boolean? = null
        repo.download(app, wallpaper, false, {}) { ok, _ -> done = ok }
        idleUntil { done != null }
        val file = DyLocalPrefRepository.getWallpaperFile(app, wallpaper.uuid)
        // The expected bytes are read from the server's data file through a path relative to the
        // working directory.
        assertArrayEquals(File("stubs/server/data/files/wallpapers/glacier.png").readBytes(), file.readBytes())
        assertTrue(done!! && DyLocalPrefRepository.isDownloadedWallpaper(app, wallpaper.uuid))
        assertEquals(downloads + 1, server.count("wallpapers", 12, "downloads"))
    }

    @Test
    fun likeRaisesTheServerCount() {
        val likes = server.count("wallpapers", 11, "likes")
        assertEquals("success", await { DyApiService.likeWallpaper(app, 11, {}) })
        assertEquals(likes + 1, server.count("wallpapers", 11, "likes"))
    }

    @Test
    fun searchKeepsOnlyActiveWallpapers() {
        // the first page holds Withdrawn (status 0) and Glacier
        val (wallpapers, pages) = await { DyApiService.searchWallpaperQuery(app, "", 1) }
        // The page count is still 2, though the filtered wallpaper is not returned.
        assertEquals(listOf("Glacier") to 2, wallpapers.map { it.name } to pages)
    }
}
