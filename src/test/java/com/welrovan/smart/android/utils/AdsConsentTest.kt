/*
 * Robolectric tests of how user consent and the pro app decide whether ads are requested, and of
 * which ad views the theme store puts into its container. NoConsent replaces
 * ConsentInformation.canRequestAds only in tests whose @Config lists it and instruments the ump
 * package. The started-SDK flag and the pro flag are static on LauncherApplication, so each test
 * resets the first through reflection before it runs and clears the second after it. adsShown
 * opens ThemesActivity and records the class of every view added to the ad container. Other tests
 * call ConsentHelper and showOpenAd directly.
 */
package com.welrovan.smart.android.utils

import android.app.Activity
import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.ump.ConsentInformation
import com.welrovan.smart.android.Launcher
import com.welrovan.smart.android.LauncherApplication
import com.welrovan.smart.android.R
import com.welrovan.smart.android.dytheme.StoreTestBase
import com.welrovan.smart.android.settings.ui.ThemeDetailActivity
import com.welrovan.smart.android.settings.ui.ThemesActivity
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** A user who has not consented (yet): ads may not be requested. */
@Implements(ConsentInformation::class)
class NoConsent {
    @Implementation
    fun canRequestAds() = false
}

/** Consent, then the theme screens' ads: the stand-ins never fill, so each flow ends in its fallback. */
@RunWith(RobolectricTestRunner::class)
class AdsConsentTest : StoreTestBase() {

    @Before
    fun beforeConsent() {
        // The field is private, so it is reached through reflection. Clearing it lets each test
        // see SHOW_ADMOB() false until consent starts the SDK again.
        LauncherApplication::class.java.getDeclaredField("sMobileAdsStarted").apply { isAccessible = true }.set(null, false)
    }

    @After
    fun adsBack() {
        // A static flag: without this reset, the pro user of one test would carry into the next.
        LauncherApplication.isProInstalled = false
    }

    /** The class names of the views that the store puts into its ad container. */
    private fun adsShown(): Pair<List<String>, FrameLayout> {
        val controller = Robolectric.buildActivity(ThemesActivity::class.java).create()
        val adParent = controller.get().findViewById<FrameLayout>(R.id.ad_parent)
        val added = mutableListOf<String>()
        // Attached after create but before start and resume, so ads added as the screen comes up
        // are all seen. Removals are ignored, so the list keeps views that were added and later
        // taken out.
        adParent.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View, child: View) { added += child.javaClass.name }
            override fun onChildViewRemoved(parent: View, child: View) {}
        })
        controller.start().resume().visible()
        // Waits for the store's progress view to go away, then gives pending ad loads five seconds
        // to settle.
        idleUntil { controller.get().findViewById<View>(R.id.dy_progress).visibility == View.GONE }
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5))
        return added to adParent
    }

    @Test
    fun consentStartsTheAdsSdkThenBannersFailToAnEmptyContainer() {
        // False before the screen opens; the consent flow inside adsShown turns it true.
        assertFalse(LauncherApplication.SHOW_ADMOB())
        val (added, adParent) = adsShown()
        assertTrue(LauncherApplication.SHOW_ADMOB())
        // distinct() collapses repeated adds of the same class. The order shows the ads library
        // banner tried first and the second banner class after it.
        assertEquals(listOf("com.google.android.gms.ads.AdView", "com.appnext.banners.BannerView"), added.distinct())
        // Both banners were removed again after failing, so the container ends up empty.
        assertEquals(0, adParent.childCount)
    }

    @Test
    fun aProUserGetsNoAds() {
        // With the pro app, the SDK is never started and nothing is added.
        LauncherApplication.isProInstalled = true
        val (added, _) = adsShown()
        assertFalse(LauncherApplication.SHOW_ADMOB())
        assertTrue(added.isEmpty())
    }

    @Test
    fun consentCallbackComesOnce() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var calls = 0
        // With the default consent state the callback must receive true, and within five seconds
        // it must run exactly once.
        ConsentHelper.initConsentForm(activity) { assertTrue(it); calls++ }
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(1, calls)
    }

    @Test
    @Config(instrumentedPackages = ["com.google.android.ump"], shadows = [NoConsent::class])
    fun withoutConsentTheStoreAsksForNoAds() {
        // Consent is refused by NoConsent, so the store adds no ad view at all.
        val (added, _) = adsShown()
        assertTrue(added.isEmpty())
    }

    @Test
    @Config(instrumentedPackages = ["com.google.android.ump"], shadows = [NoConsent::class])
    fun twoPendingConsentRequestsAnswerEachItsCaller() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val answers = mutableListOf<String>()
        ConsentHelper.initConsentForm(activity) { answers += "first $it" }
        ConsentHelper.initConsentForm(activity) { answers += "second $it" }
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5))
        // Sorted because the order in which the two callbacks arrive is not fixed. Both callers
        // still get their own false answer.
        assertEquals(listOf("first false", "second false"), answers.sorted())
    }

    @Test
    fun openAdOnlyOnTheThemeScreensAndNotTooOften() {
        // Marks the SDK as started, so showOpenAd is allowed to request an ad.
        LauncherApplication::class.java.getDeclaredField("sMobileAdsStarted").apply { isAccessible = true }.set(null, true)
        // the timings are static: no request yet in this process
        fun field(name: String) = AppOpenManager::class.java.getDeclaredField(name).apply { isAccessible = true }
        for (name in listOf("lastRequestTime", "lastLoadTime", "lastShowTime")) field(name).setLong(null, 0)
        val app = app as LauncherApplication
        fun askFrom(activity: Activity): Boolean {
            // A request counts as sent only if showOpenAd changed the static lastRequestTime.
            val before = field("lastRequestTime").getLong(null)
            app.showOpenAd(object : AppOpenManager.OnAdDismissListener {
                override fun onAdDismissed() {}
                override fun adShowed(showed: Boolean) {}
                override fun getActivity() = activity
            })
            return field("lastRequestTime").getLong(null) != before // a load went out
        }
        // The launcher screen triggers no request.
        assertFalse(askFrom(Robolectric.buildActivity(Launcher::class.java).get()))
        // The themes screen does, which stamps lastRequestTime.
        assertTrue(askFrom(Robolectric.buildActivity(ThemesActivity::class.java).get()))
        // within two minutes of a request no other goes out
        assertFalse(askFrom(Robolectric.buildActivity(ThemeDetailActivity::class.java).get()))
    }
}
