/*
 * Requests AdMob native ads and fills a NativeAdView row with one. loadAdMobNative checks the ads
 * switch and AdHelper's state for the unit, then marks the unit LOADING. On fill or failure it
 * records LOADED or ERROR and passes the ad, or null, to the callback on the UI thread.
 * bindAdMobView registers each asset view with the NativeAdView and calls setNativeAd last.
 */
package com.welrovan.smart.android.news.utils

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import com.welrovan.smart.android.LauncherApplication
import com.welrovan.smart.android.news.R

/**
 * The news list's AdMob native ad: requested once consent started the ads SDK for a non-pro user,
 * one request per unit at a time (AdHelper); and the views of its row.
 */
object NativeAdUtils {

    /** Calls back on the main thread with the ad, or null when none filled. */
    fun loadAdMobNative(activity: Activity, adUnitId: String, callback: (NativeAd?) -> Unit) {
        // When ads are off or this unit already has a request in flight, nothing is requested and
        // the callback is never called, so callers must not wait for a reply.
        if (!LauncherApplication.SHOW_ADMOB() || !AdHelper.shouldShowAdMobNative(adUnitId)) return
        // The unit is marked before the request, so a second call for it returns at the check
        // above until this one succeeds or fails.
        AdHelper.setAdMobNativeLoading(adUnitId)
        AdLoader.Builder(activity, adUnitId)
            .forNativeAd { ad ->
                activity.runOnUiThread {
                    // Once the ad arrives, the unit is free for a new request. If the activity is
                    // finishing by then, the ad is destroyed and the callback gets null, so a
                    // closing screen never receives a live ad.
                    AdHelper.setAdMobNativeLoaded(adUnitId)
                    if (activity.isFinishing) ad.destroy()
                    callback(if (activity.isFinishing) null else ad)
                }
            }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    // ERROR also lets the next call request again. The callback still runs on the
                    // UI thread, with null.
                    AdHelper.setAdMobNativeError(adUnitId)
                    activity.runOnUiThread { callback(null) }
                }
            })
            .withNativeAdOptions(NativeAdOptions.Builder().build())
            .build()
            .loadAd(AdRequest.Builder().build())
    }

    /**
     * Fills the row's text views and registers each one with the NativeAdView. setNativeAd comes
     * only after every asset view is set.
     */
    fun bindAdMobView(activity: Activity, view: NativeAdView, ad: NativeAd) {
        // Sets the view's text and hides the view when the ad lacks that asset. It returns the
        // view so the view can be registered in the same call.
        fun text(id: Int, value: String?): TextView = view.findViewById<TextView>(id).apply {
            text = value
            visibility = if (value == null) View.GONE else View.VISIBLE
        }
        view.setHeadlineView(text(R.id.native_ad_title, ad.headline))
        view.setBodyView(text(R.id.native_ad_body, ad.body))
        // The advertiser line falls back to the generic ad label, so this view is never hidden.
        view.setAdvertiserView(text(R.id.sponsored_label, ad.advertiser ?: activity.getString(R.string.ad_label)))
        view.setCallToActionView(text(R.id.native_ad_call_to_action, ad.callToAction))
        val media = view.findViewById<MediaView>(R.id.adMedia)
        // The ad may have no media content. The MediaView is registered anyway, without content.
        ad.mediaContent?.let { media.setMediaContent(it) }
        view.setMediaView(media)
        view.setNativeAd(ad)
    }
}
