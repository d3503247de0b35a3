/*
 * Drives the store's activities under Robolectric as a user would: the themes and wallpapers
 * grids, a theme's detail with download, apply and like, the pro lock, wallpaper apply, search,
 * thumb binding and the timed recommendation dialog. store() builds ThemesActivity and waits for
 * its first load to end. tap() turns an item name into its position in the sectioned grid, clicks
 * that row and returns the intent it started, while names() reads one section's items. A @Before
 * clears singletons that outlive the previous test, and an @After puts ads back after a test that
 * acts as the pro app.
 */
package com.welrovan.smart.android.dytheme

import android.app.Activity
import android.app.AlertDialog
import android.app.WallpaperManager
import android.content.pm.PackageInfo
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welrovan.smart.android.LauncherApplication
import com.welrovan.smart.android.core.blur.ImageUtils
import com.welrovan.smart.android.diy.ThemeHelper
import com.welrovan.smart.android.diy.themepack.DyThemeHelper
import com.welrovan.smart.android.diy.themepack.ThemeFactory
import com.welrovan.smart.android.provider.DatabaseHandler
import com.welrovan.smart.android.dytheme.adapterx.DySectionThemesAdapter
import com.welrovan.smart.android.dytheme.adapterx.DySectionedAdapter
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.dytheme.utils.ApplyWallpaper
import com.welrovan.smart.android.settings.AppSettings
import com.welrovan.smart.android.settings.ui.SearchThemesActivity
import com.welrovan.smart.android.settings.ui.ThemeDetailActivity
import com.welrovan.smart.android.settings.ui.ThemesActivity
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The store's screens as a user goes through them, against the replacement server. */
@RunWith(RobolectricTestRunner::class)
class StoreScreensTest : StoreTestBase() {

    /** The singletons outlive a test's Application: start them again as LauncherApplication does. */
    @Before
    fun singletons() {
        // Each Triple is a class, the object whose field is cleared (null for a static field, the
        // INSTANCE for ThemeFactory) and the field name; reflection sets each to null so nothing
        // built for an earlier Application is kept.
        listOf(Triple(AppSettings::class.java, null, "sInstance"), Triple(DatabaseHandler::class.java, null, "singleton"),
            Triple(ThemeFactory::class.java, ThemeFactory.INSTANCE, "mTheme"))
            .forEach { (c, o, f) -> c.getDeclaredField(f).apply { isAccessible = true }.set(o, null) }
        // ThemeHelper is set up only after the fields are cleared, so it starts from the emptied
        // singletons.
        ThemeHelper.init(app)
    }

    @After
    fun adsBack() {
        // isProInstalled is static, so leaving it true after proThemeStaysLockedUnlessAdsAreOff
        // would switch ads off for every later test.
        LauncherApplication.isProInstalled = false
    }

    private fun store(): ThemesActivity {
        val store = Robolectric.buildActivity(ThemesActivity::class.java).setup().get()
        // The tests read the adapters only after dy_progress has gone, that is after the first
        // load.
        idleUntil { store.findViewById<View>(R.id.dy_progress).visibility == View.GONE }
        return store
    }

    /**
     * An item is either a theme or a wallpaper, so each is cast to whichever it is; a title with
     * no section gives an empty list rather than null.
     */
    private fun <T> names(adapter: DySectionedAdapter<T>, title: String) =
        adapter.sections.firstOrNull { it.title == title }?.items?.map { (it as? DyThemeEntity)?.name ?: (it as DyWallpaperEntity).name }.orEmpty()

    /** Taps the row of the item, as the grid shows it, and gives the screen it started. */
    private fun <T> tap(activity: Activity, adapter: DySectionedAdapter<T>, name: String): android.content.Intent? {
        // Each section takes a header row and then its items, so the position is the sum of size +
        // 1 for every earlier section plus index + 1. With 3 items in Top and the item second in
        // Recent, that is (3 + 1) + (1 + 1) = 6. A name found nowhere leaves the position past the
        // end, and the wait below times out.
        var position = 0
        for (section in adapter.sections) {
            val index = section.items.indexOfFirst { (it as? DyThemeEntity)?.name == name || (it as? DyWallpaperEntity)?.name == name }
            if (index >= 0) { position += index + 1; break }
            position += section.items.size + 1
        }
        val list = activity.findViewById<RecyclerView>(R.id.dy_list)
        // Only rows that are laid out have view holders, so the list is scrolled to the row before
        // waiting for it.
        list.scrollToPosition(position)
        idleUntil { list.findViewHolderForAdapterPosition(position) != null }
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        // Idling the main looper runs the work the click posted before the started intent is read;
        // null means the tap started no screen.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return shadowOf(activity).nextStartedActivity
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun storeShowsSectionsAndLoadsMore() {
        val store = store()
        val list = store.findViewById<RecyclerView>(R.id.dy_list)
        // The top section keeps the server's order, with Midnight before Ocean Blue.
        assertEquals(listOf("Midnight", "Ocean Blue", "Aurora"), names(store.themesAdapter, "Top"))
        idleUntil { names(store.themesAdapter, "Recent").isNotEmpty() }
        assertTrue(names(store.themesAdapter, "Recent").size < 4) // a page at a time, the next at the end of the list
        // Each round scrolls to the last row, which asks for the next page, until the final
        // section, On Google Play, has appeared.
        idleUntil { list.scrollToPosition(list.adapter!!.itemCount - 1); names(store.themesAdapter, "On Google Play").isNotEmpty() }
        assertEquals(listOf("Ocean Blue", "Forest", "Midnight", "Aurora"), names(store.themesAdapter, "Recent"))
        // The category sections, Dark then Nature, sit between Recent and the Play themes.
        assertEquals(listOf("Top", "Recent", "Dark", "Nature", "On Google Play"), store.themesAdapter.sections.map { it.title })
        // The wallpapers tab has its own adapter, paged by the same scroll loop until Recent holds
        // both wallpapers.
        store.findViewById<View>(R.id.tab_wallpapers).performClick()
        idleUntil { list.scrollToPosition(list.adapter!!.itemCount - 1); names(store.wallpapersAdapter, "Recent").size == 2 }
        assertEquals(listOf("Glacier", "Dunes"), names(store.wallpapersAdapter, "Top"))
    }

    @Test
    fun themeDownloadsAppliesAndIsLiked() {
        val store = store()
        val intent = tap(store, store.themesAdapter, "Ocean Blue")!!
        assertEquals(ThemeDetailActivity::class.java.name, intent.component!!.className)
        val detail = Robolectric.buildActivity(ThemeDetailActivity::class.java, intent).setup().get()
        // The size text is filled only once the detail has asked for it, so a value ending in " B"
        // shows the lookup is done.
        idleUntil { text(detail, R.id.dy_size).endsWith(" B") }
        // The first click on dy_action downloads; the label turning to Apply marks the download
        // finished, and the second click applies the theme.
        detail.findViewById<View>(R.id.dy_action).performClick()
        idleUntil { text(detail, R.id.dy_action) == "Apply" }
        detail.findViewById<View>(R.id.dy_action).performClick()
        assertEquals("Applied", text(detail, R.id.dy_action))
        // Applying sets the theme's package as the icon pack and records the pack type as
        // dy_theme.
        assertEquals("com.welrovan.theme.ocean", AppSettings.get(app).iconPack)
        assertEquals("dy_theme", DyLocalPrefRepository.getIconPackType(app))
        assertTrue(ThemeHelper.get(app).theme.themeHelper is DyThemeHelper) // the home icons are drawn from its appfilter
        // Id 5 is Ocean Blue, as the entity built in
        // aRowReboundToAThemeWithoutThumbKeepsThePlaceholder shows; its like count is read before
        // the click so exactly one more must be recorded.
        val likes = server.count("themes", 5, "likes")
        detail.findViewById<View>(R.id.dy_like).performClick()
        idleUntil { text(detail, R.id.dy_like) == "Liked" }
        assertEquals(likes + 1, server.count("themes", 5, "likes"))
    }

    @Test
    fun proThemeStaysLockedUnlessAdsAreOff() {
        val store = store()
        // Midnight is locked: the tap starts no detail and shows the unlock dialog instead.
        assertNull(tap(store, store.themesAdapter, "Midnight"))
        // the rewarded video is offered, but the ads SDK never fills
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Ten rounds of 50 ms looper time with a short real sleep give any ad callback time to
        // arrive; with none, no screen starts and theme 2 stays locked.
        repeat(10) { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)); Thread.sleep(10) }
        assertNull(shadowOf(store).nextStartedActivity)
        assertFalse(DyLocalPrefRepository.isUnlocked(app, 2))
        // opened some other way, its detail stays locked
        val theme = store.themesRepository.getAllTopItems().first { it.name == "Midnight" }
        // Opening the detail directly skips the unlock dialog, so the lock has to show in the
        // detail itself: a disabled action with the pro label.
        DyThemeDetailActivity.open(store, theme)
        val detail = Robolectric.buildActivity(ThemeDetailActivity::class.java, shadowOf(store).nextStartedActivity).setup().get()
        assertEquals("Pro: unlock in the store" to false, text(detail, R.id.dy_action) to detail.findViewById<View>(R.id.dy_action).isEnabled)
        // with the pro app there are no ads, and the flow reports success
        LauncherApplication.isProInstalled = true
        // With the pro app installed the same tap starts the detail straight away and marks theme
        // 2 unlocked.
        assertEquals(ThemeDetailActivity::class.java.name, tap(store, store.themesAdapter, "Midnight")!!.component!!.className)
        assertTrue(DyLocalPrefRepository.isUnlocked(app, 2))
    }

    @Test
    fun wallpaperDownloadsAndIsApplied() {
        val store = store()
        store.findViewById<View>(R.id.tab_wallpapers).performClick()
        val intent = tap(store, store.wallpapersAdapter, "Dunes")!!
        val detail = Robolectric.buildActivity(DyWallpaperDetailActivity::class.java, intent).setup().get()
        // The name is filled in once the detail has its wallpaper, so the clicks below act on a
        // loaded screen.
        idleUntil { text(detail, R.id.dy_name) == "Dunes" }
        detail.findViewById<View>(R.id.dy_action).performClick()
        idleUntil { text(detail, R.id.dy_action) == "Apply" }
        detail.findViewById<View>(R.id.dy_action).performClick()
        val manager = WallpaperManager.getInstance(app)
        // isCurrentWallpaper checks the uuid against the id the WallpaperManager reports for the
        // system wallpaper, so the wait ends once the apply has gone through; the bitmap and blur
        // checks then look at what was set.
        idleUntil { ApplyWallpaper.isCurrentWallpaper(app, "wp-dunes", manager.getWallpaperId(WallpaperManager.FLAG_SYSTEM)) }
        assertTrue(shadowOf(manager).getBitmap(WallpaperManager.FLAG_SYSTEM) != null)
        idleUntil { ImageUtils.getBlurBitmap(app) != null }
    }

    @Test
    fun searchFindsThemeByName() {
        val store = store()
        store.findViewById<View>(R.id.btn_search).performClick()
        val search = Robolectric.buildActivity(SearchThemesActivity::class.java, shadowOf(store).nextStartedActivity).setup().get()
        val list = search.findViewById<RecyclerView>(R.id.dy_list)
        search.findViewById<View>(R.id.btn_search).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(2, list.adapter!!.itemCount) // an empty query searches nothing: two footers
        search.findViewById<EditText>(R.id.search_query).setText("ocean")
        search.findViewById<View>(R.id.btn_search).performClick()
        // The wait ends once any result joins the two rows that an empty list holds; the first
        // result is expected at position 1.
        idleUntil { list.adapter!!.itemCount > 2 }
        assertEquals("Ocean Blue", (list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<TextView>(R.id.tv_theme_name)).text.toString())
    }

    @Test
    fun aRowReboundToAThemeWithoutThumbKeepsThePlaceholder() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val row = LayoutInflater.from(activity).inflate(R.layout.adapter_item_dytheme, null)
        activity.setContentView(row)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The holder is built on the bare inflated row, with no adapter or RecyclerView around it.
        val holder = DySectionThemesAdapter.Companion.ThemeItemViewHolder(row)
        com.bumptech.glide.Glide.get(app).clearMemory() // no thumb from an earlier test at hand
        val theme = DyThemeEntity(5, "th-ocean", "Ocean Blue", "com.welrovan.theme.ocean", "thumbs/ocean.png")
        holder.onBind(theme, null, false, false) // its thumb is still on its way
        // Rebinding the same row to a theme with an empty thumb must leave the placeholder; the
        // drawable read right after that is the one the test keeps.
        holder.onBind(theme.copy(thumb = ""), null, false, false)
        val placeholder = row.findViewById<ImageView>(R.id.im_theme_thumb).drawable
        // Two seconds of looper time in 40 steps lets a thumb load that was still running finish
        // and replace the drawable, which assertSame would catch.
        repeat(40) { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)); Thread.sleep(10) }
        assertSame(placeholder, row.findViewById<ImageView>(R.id.im_theme_thumb).drawable)
    }

    /**
     * Stores the time the dialog was last shown as hoursAgo before now, or 0 for a negative value,
     * opens the store and returns the latest dialog or null. For 9 hours that is now minus
     * 32,400,000 ms. The wait on the stored time ends at once unless it was 0, in which case it
     * waits for the store to record its first load.
     */
    private fun recommendation(hoursAgo: Long): AlertDialog? {
        val prefs = app.getSharedPreferences("_theme", 0)
        prefs.edit().putLong("time_theme_dialog", if (hoursAgo < 0) 0 else System.currentTimeMillis() - hoursAgo * 3_600_000).commit()
        // Reset so that a dialog from an earlier call can't be returned.
        ShadowAlertDialog.reset()
        store()
        idleUntil { prefs.getLong("time_theme_dialog", 0) > 0 }
        // One more second of looper time, so a dialog the store decides to show has appeared
        // before it is read.
        repeat(20) { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)); Thread.sleep(10) }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test
    fun afterEightHoursAThemeNotInstalledIsRecommended() {
        // Classic Gold is marked installed, so of the two Play themes only Classic Night is left
        // to recommend.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.welrovan.theme.classicgold" })
        val dialog = shadowOf(recommendation(9))
        assertEquals("New theme: Classic Night", dialog.title)
        val picture = dialog.view as ImageView // the promo that the replacement server serves
        idleUntil { picture.drawable != null }
        // Only the package of the theme shown is recorded in the set.
        assertEquals(setOf("com.welrovan.theme.classicnight"), app.getSharedPreferences("_theme", 0).getStringSet("theme_packages_list", null))
    }

    @Test
    fun recommendationWaitsEightHoursAndSkipsTheFirstLoad() {
        // -1 stores 0, which stands for the first load, and 7 hours is under the eight the test
        // name gives; neither case shows a dialog or records any package.
        assertNull(recommendation(-1))
        assertNull(recommendation(7))
        assertNull(app.getSharedPreferences("_theme", 0).getStringSet("theme_packages_list", null))
    }
}
