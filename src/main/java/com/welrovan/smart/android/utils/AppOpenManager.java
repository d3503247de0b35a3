/*
 * Decides, only on theme screens, whether to display a full-screen app-open ad, request a new one,
 * or skip. showOpenAd takes the activity from the listener and counts the call. It then tries to
 * display if 15 minutes have passed since the last show, otherwise requests an ad if shouldLoad
 * allows, otherwise does nothing. Timing state is static, so it is shared by every instance, while
 * the loaded ad and current activity belong to one instance. Loading is asynchronous: fetchAd's
 * callback stores the ad and its load time, and the display callbacks clear the ad, reset counters
 * and notify the listener.
 */
package com.welrovan.smart.android.utils;

import android.app.Activity;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.welrovan.smart.android.LauncherApplication;
import com.welrovan.smart.android.settings.ui.ThemeDetailActivity;
import com.welrovan.smart.android.settings.ui.ThemesActivity;

/**
 * Utility class for App Open Ads.
 */
public class AppOpenManager {
    private static final String LOG_TAG = "AppOpenManager";
    /**
     * Set by the load callback and cleared on dismissal; it counts as available only while
     * non-null and loaded under 3 hours ago.
     */
    private AppOpenAd appOpenAd = null;
    private AppOpenAd.AppOpenAdLoadCallback loadCallback;
    /**
     * The flag and timestamps are static, shared across instances; the checks below treat a
     * timestamp of 0 as no recorded time.
     */
    private static boolean isShowingAd = false;
    private static long lastLoadTime = 0;
    private static long lastShowTime = 0;
    private static long lastRequestTime = 0;
    /**
     * Counts eligible showOpenAd calls and is reset when an ad is shown; with no load or show time
     * recorded, shouldLoad requests an ad once it exceeds 1.
     */
    private static int skipCount = 0;

    private final LauncherApplication myApplication;
    private Activity currentActivity;

    public AppOpenManager(LauncherApplication myApplication) {
        this.myApplication = myApplication;
    }

    /**
     * Shows or preloads the ad, only on the theme screens.
     */
    public void showOpenAd(OnAdDismissListener dismissCallback) {
        // The listener supplies the activity, which is later passed to show().
        currentActivity=dismissCallback.getActivity();
        System.out.println("AppOpenManager.showOpenAd :");
        // Calls from other screens return here, before the skip count is touched.
        if (!(currentActivity instanceof ThemesActivity || currentActivity instanceof ThemeDetailActivity)) {
            Log.d(LOG_TAG, "showOpenAd currentActivity is not ThemesActivity.");
            return;
        }
        System.out.println("showOpenAd :"+skipCount);
        // Incremented before the checks, so shouldLoad sees this call too.
        skipCount++;
        // Display is tried first. On a fresh start lastShowTime is 0, so the difference is the
        // whole epoch time and shouldShow is true; with no ad yet, showAdIfAvailable falls through
        // to fetchAd.
        if (shouldShow()) {
            showAdIfAvailable(dismissCallback);
        } else if (shouldLoad()) {
            fetchAd();
        } else {
            System.out.println("showOpenAd -skipped:"+skipCount);
        }
    }

    /**
     * Shows the ad if one isn't already showing.
     */
    private void showAdIfAvailable(OnAdDismissListener dismissCallback) {
        // Only show ad if there is not already an app open ad currently showing
        // and an ad is available.
        if (!isShowingAd && isAdAvailable()) {
            Log.d(LOG_TAG, "Will show ad.");

            // A new callback is made per display so it captures this call's listener.
            FullScreenContentCallback fullScreenContentCallback =
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Set the reference to null so isAdAvailable() returns false.
                            AppOpenManager.this.appOpenAd = null;
                            // The listener runs before isShowingAd is cleared.
                            dismissCallback.onAdDismissed();
                            isShowingAd = false;
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            // Zeroing the load time makes isAdAvailable false, so a later call may
                            // fetch a new ad.
                            lastLoadTime = 0;
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Blocks a second display, starts the 15-minute wait checked by
                            // shouldShow, and resets the skip count.
                            isShowingAd = true;
                            lastShowTime = System.currentTimeMillis();
                            lastLoadTime = 0;
                            dismissCallback.adShowed(true);
                            skipCount = 0;
                        }
                    };

            // The callback is attached before show() so every display event reaches it.
            appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
            appOpenAd.show(currentActivity);

        } else {
            Log.d(LOG_TAG, "Can not show ad.");
            // An ad already showing, or no fresh ad, leads to a load attempt instead.
            fetchAd();
        }
    }

    private void fetchAd() {
        // Have we already tried to load the ad and are waiting?
        if (isAdAvailable() || shouldSkip()) {
            return;
        }
        // Recorded before the asynchronous load, so calls during the next 2 minutes are skipped by
        // shouldSkip.
        lastRequestTime = System.currentTimeMillis();
        loadCallback =
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        // Called when an app open ad has loaded.
                        super.onAdLoaded(ad);
                        appOpenAd = ad;
                        // Starts the 3-hour window checked by isAdAvailable.
                        lastLoadTime = System.currentTimeMillis();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Called when an app open ad has failed to load.
                        super.onAdFailedToLoad(loadAdError);
                        Log.d(LOG_TAG, "onAdFailedToLoad." + loadAdError);
                        // A failed load leaves no valid load time.
                        lastLoadTime = 0;
                    }
                };
        AdRequest request = getAdRequest();
        // Loads with the application as context, independent of the current activity.
        AppOpenAd.load(myApplication, "ca-app-pub-0000000000000000/0000000000", request, loadCallback);
    }

    /**
     * Creates and returns ad request.
     */
    private AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }


    /**
     * Utility method to check if ad was loaded less than n hours ago.
     */
    private static boolean wasLoadTimeLessThanNHoursAgo(int numHours) {
        long dateDifference = System.currentTimeMillis() - lastLoadTime;
        // Integer division truncates: 2.5 hours gives 9000000 / 3600000 = 2, which is under 3,
        // while 3 hours 59 minutes gives 3 and fails.
        if (dateDifference / DateUtils.HOUR_IN_MILLIS < numHours) {
            return true;
        }
        return false;
    }

    private static boolean shouldSkip() {
        // Once a request has been made, only its age matters: a request 90 seconds ago gives 90000
        // < 120000, so loading is skipped.
        if (lastRequestTime > 0) {
            return System.currentTimeMillis() - lastRequestTime < 2 * 60 * 1000;
        }
        return System.currentTimeMillis() - lastLoadTime < 10 * 60 * 1000;
    }

    /**
     * Checks in order: a load over 12 minutes old, else a show over 10 minutes old, else more than
     * one counted call; a load 13 minutes ago gives 780000 > 720000, so true.
     */
    private static boolean shouldLoad() {
        if (lastLoadTime > 0) {
            return System.currentTimeMillis() - lastLoadTime > 12 * 60 * 1000;
        } else if (lastShowTime > 0) {
            return System.currentTimeMillis() - lastShowTime > 10 * 60 * 1000;
        }
        return skipCount > 1;
    }

    private static boolean shouldShow() {
        return System.currentTimeMillis() - lastShowTime > 15 * 60 * 1000;
    }

    /**
     * Check if ad exists and can be shown.
     */
    private boolean isAdAvailable() {
        return appOpenAd != null && wasLoadTimeLessThanNHoursAgo(3);
    }

    public void hideAd() {
        // Drops the activity reference; the next showOpenAd sets it again from its listener.
        currentActivity= null;
    }

    public void destroy() {
    }

    /**
     * Implemented by the caller to supply the activity and hear when an ad is shown or dismissed.
     */
    public interface OnAdDismissListener {
        void onAdDismissed();

        void adShowed(boolean showed);

        Activity getActivity();
    }

}
