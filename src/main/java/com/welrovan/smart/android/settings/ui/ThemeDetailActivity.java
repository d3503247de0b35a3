/*
 * Adds a banner ad strip and an app-open ad request to the theme detail screen. After the parent
 * builds its views, the banner container is emptied and, when ads are enabled, filled with an
 * AdMob adaptive banner, or with an AppNext banner when AdMob is off. An AdMob load failure swaps
 * in the AppNext banner. The container and both banner views are shared fields, and onDestroy
 * releases whichever banners still exist.
 */
package com.welrovan.smart.android.settings.ui;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.appnext.banners.BannerAdRequest;
import com.appnext.banners.BannerListener;
import com.appnext.banners.BannerSize;
import com.appnext.banners.BannerView;
import com.appnext.core.AppnextAdCreativeType;
import com.appnext.core.AppnextError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.welrovan.smart.android.LauncherApplication;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.dytheme.DyThemeDetailActivity;
import com.welrovan.smart.android.utils.AppOpenManager;

import me.crosswall.lib.coverflow.core.Utils;

public class ThemeDetailActivity extends DyThemeDetailActivity {

    /**
     * The ad_parent container, looked up in loadBanner. Every banner path empties it before
     * adding, so it holds at most one banner.
     */
    private FrameLayout bannerParentLayout;
    private BannerView mBannerAppNext;
    /**
     * Set to null after an AdMob failure, so onDestroy skips a view that has already been
     * destroyed.
     */
    private AdView mBannerAdmob;

    @Override
    protected void setViews() {
        super.setViews();
        // Order matters: initSplashAd does anything only once loadBanner has assigned
        // bannerParentLayout.
        loadBanner();
        initSplashAd();
    }

    @Override
    protected void onDestroy() {
        // Each banner exists only if its load path ran, hence the null checks before releasing it.
        if (mBannerAppNext != null) mBannerAppNext.destroy();
        if (mBannerAdmob != null) mBannerAdmob.destroy();
        super.onDestroy();
    }

    private void initSplashAd() {
        System.out.println("initSplashAd :");
        if (bannerParentLayout != null) {
            Application mainApplication = getApplication();
            if (mainApplication instanceof LauncherApplication) {
                LauncherApplication launcherApplication = (LauncherApplication) mainApplication;
                // The callbacks only log; getActivity gives the open-ad manager this activity as
                // the host for the ad.
                launcherApplication.showOpenAd(new AppOpenManager.OnAdDismissListener() {
                    @Override
                    public void onAdDismissed() {
                        System.out.println("onAdDismissed :");
                    }

                    @Override
                    public void adShowed(boolean isImpressed) {
                        System.out.println("adShowed :");
                    }

                    @Override
                    public Activity getActivity() {
                        return ThemeDetailActivity.this;
                    }
                });
            } else {
                // Any other Application type cannot show the open ad, so only a log line is
                // written.
                System.out.println("returned :");
            }
        }
    }

    private void loadBanner() {
        bannerParentLayout = findViewById(R.id.ad_parent);
        bannerParentLayout.removeAllViews();
        // With ads disabled the container is left empty.
        if (!LauncherApplication.LAUNCHER_SHOW_ADS())
            return;
        if (LauncherApplication.SHOW_ADMOB()) {
            try {
                mBannerAdmob = new AdView(this);
                // The AppNext path sets this top padding back to zero.
                final int paddingTop = Utils.dpToPx(getResources(), 16);
                AdSize adSize = getAdSize();
                mBannerAdmob.setAdSize(adSize);
                mBannerAdmob.setAdUnitId("ADMOB_BANNER_AD_UNIT_ID");
                bannerParentLayout.setPadding(0, paddingTop, 0, 0);
                bannerParentLayout.addView(mBannerAdmob, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));

                mBannerAdmob.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        // Fall back to the AppNext banner when AdMob fails
                        ThemeDetailActivity.this.runOnUiThread(() -> {
                            bannerParentLayout.removeAllViews();
                            if (mBannerAdmob != null) mBannerAdmob.destroy();
                            mBannerAdmob = null;
                            loadAppNextBanner();
                        });
                    }
                });
                AdRequest adRequest = new AdRequest.Builder().build();
                mBannerAdmob.loadAd(adRequest);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else loadAppNextBanner();
    }

    private AdSize getAdSize() {
        // Determine the screen width in dp to use for the ad width.
        DisplayMetrics display = getResources().getDisplayMetrics();
        float widthPixels = display.widthPixels;
        float density = display.density;
        // Worked example: 1080 px at density 2.625 gives 411.43, which the cast truncates to 411
        // dp.
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    private void loadAppNextBanner() {
        bannerParentLayout.removeAllViews();
        // Checked again because this method is also reached from the AdMob failure callback.
        if (!LauncherApplication.LAUNCHER_SHOW_ADS())
            return;
        mBannerAppNext = new BannerView(this);
        mBannerAppNext.setPlacementId("APPNEXT_BANNER_PLACEMENT_ID");
        mBannerAppNext.setBannerSize(BannerSize.BANNER);
        mBannerAppNext.setBannerListener(new BannerListener() {
            @Override
            public void onError(AppnextError error) {
                super.onError(error);
                // An AppNext error simply empties the container; no further fallback follows.
                bannerParentLayout.removeAllViews();
            }

            @Override
            public void onAdLoaded(String placementId, AppnextAdCreativeType adCreativeType) {
                super.onAdLoaded(placementId, adCreativeType);
            }
        });
        // The load starts before the view is attached, and the view is added whatever the outcome
        // of the load.
        mBannerAppNext.loadAd(new BannerAdRequest());
        bannerParentLayout.setPadding(0, 0, 0, 0);
        bannerParentLayout.setBackgroundColor(Color.TRANSPARENT);
        ViewGroup.LayoutParams adViewParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
        bannerParentLayout.addView(mBannerAppNext, adViewParams);
    }
}
