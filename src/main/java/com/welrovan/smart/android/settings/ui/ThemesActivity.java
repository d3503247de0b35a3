/*
 * Runs the dynamic themes screen and places ads around it: a banner in the ad_parent container, an
 * interstitial on some returns from other activities, and a rewarded video that unlocks theme
 * actions. Below Tiramisu, storage permission is checked first; when it is missing, a dialog asks
 * for it and onResume checks the result before calling init. init waits for the consent form and
 * then starts the open ad and the banner and interstitial loads. AdMob is tried first, with static
 * timestamps holding off new requests after a success or a failure, and Appnext is the fallback.
 * Loading finished content can also trigger a recommended-theme dialog, shown at most once every
 * eight hours.
 */
package com.welrovan.smart.android.settings.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.appnext.ads.interstitial.Interstitial;
import com.appnext.banners.BannerListener;
import com.appnext.core.AppnextAdCreativeType;
import com.appnext.core.AppnextError;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.ironsource.mediationsdk.IronSource;
import com.welrovan.smart.android.LauncherApplication;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.Utilities;
import com.welrovan.smart.android.common.ExtensionKt;
import com.welrovan.smart.android.dytheme.DynamicThemesActivity;
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity;
import com.welrovan.smart.android.dytheme.utils.ProUtils;
import com.welrovan.smart.android.utils.AppOpenManager;
import com.welrovan.smart.android.utils.ConsentHelper;
import com.welrovan.smart.android.utils.PermissionUtils;
import com.welrovan.smart.android.wizard.DialogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class ThemesActivity extends DynamicThemesActivity {

    protected static final String TAG = "TAG";
    /**
     * Static, so it is shared by every instance in the process; loadBanner increments it each time
     * ads are enabled.
     */
    static int bannerCounter = 0;

    private SharedPreferences mPreferences;
    private FrameLayout bannerParentLayout;
    private com.appnext.banners.BannerView mBannerAppNext;
    private AdView mBannerAdmob;
    private InterstitialAd mInterstitialAdMob;
    private Interstitial interstitialAppNext;

    /**
     * Both parts must hold: the flag is cleared as soon as a reward is granted, while mRewardedAd
     * stays set until the ad is dismissed, so an ad that is still on screen reads as not loaded.
     */
    @Override
    public boolean isRewardVideoLoaded() {
        return hasRewardVideoLoaded && mRewardedAd != null;
    }

    /**
     * With ads disabled, no theme gets a watch button, whatever the parent class decides.
     */
    @Override
    public boolean shouldShowWatchButton(DyThemeEntity dyThemeEntity) {
        if (!LauncherApplication.LAUNCHER_SHOW_ADS()) return false;
        return super.shouldShowWatchButton(dyThemeEntity);
    }

    public Intent getSearchIntent() {
        return new Intent(this, SearchThemesActivity.class);
    }

    private RewardedAd mRewardedAd;
    private boolean hasRewardVideoLoaded = false;
    private boolean loadingRewarded = false;
    private long lastRewardedShowTime = 0;
    private boolean rewardEarned = false;
    private boolean isFirstTimeReward = true;
    private final Map<String, Runnable> runnableMap = new HashMap<>();

    /**
     * With ads disabled, reports success at once, so the content unlocks without an ad; with AdMob
     * off, reports failure. Otherwise one call loads the ad and then plays it through startWatch,
     * and the callback fires from there.
     */
    protected void loadRewardVideo(RewardAdCallback callback) {
        if (!LauncherApplication.LAUNCHER_SHOW_ADS()) {
            callback.onComplete(true);
            return;
        }
        if (!LauncherApplication.SHOW_ADMOB()) {
            callback.onComplete(false);
            return;
        }
        // While a load is in flight or an ad is already held, this call does nothing and never
        // invokes its callback.
        if (!loadingRewarded && !isRewardVideoLoaded() && LauncherApplication.LAUNCHER_SHOW_ADS()) {
            // Offline, it returns without calling the callback; startWatch shows the no-internet
            // toast on its own path.
            if (!ExtensionKt.isNetworkAvailable(getApplicationContext())) return;
            AdRequest adRequest = new AdRequest.Builder().build();
            // Set before the asynchronous load so that repeated taps cannot start parallel
            // requests.
            loadingRewarded = true;
            RewardedAd.load(this, "YOUR_ADMOB_REWARDED_AD_UNIT_ID",
                    adRequest, new RewardedAdLoadCallback() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            Log.d(TAG, loadAdError.getCode() + "-" + loadAdError.getMessage());
                            // Resetting all three flags lets a later call retry from scratch.
                            mRewardedAd = null;
                            hasRewardVideoLoaded = false;
                            loadingRewarded = false;

                            // The callback and the toast run on the UI thread because this load
                            // callback may arrive on another thread.
                            runOnUiThread(() -> {
                                callback.onComplete(false);
                                Toast.makeText(ThemesActivity.this, "Ad not loaded yet", Toast.LENGTH_SHORT).show();
                            });
                        }

                        @Override
                        public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                            mRewardedAd = rewardedAd;
                            hasRewardVideoLoaded = true;
                            loadingRewarded = false;

                            // Plays the ad as soon as it loads, so the user does not need a second
                            // tap.
                            startWatch(callback);
                        }
                    });

        }
    }

    @Override
    protected void cancelRewardCallback() {
    }

    /**
     * When an ad is held, attaches the full-screen callback and shows it; the outcome reaches
     * rewardAdCallback once, on dismissal with rewardEarned, or false if the ad fails to show.
     * When no ad is held, it loads one if online, and that load calls back into this method.
     */
    @Override
    public void startWatch(RewardAdCallback rewardAdCallback) {
        if (mRewardedAd != null) {
            mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent();
                    Log.d(TAG, "onAdDismissedFullScreenContent");
                    // By dismissal the reward listener has already run if the user finished the
                    // video, so rewardEarned tells whether to unlock.
                    rewardAdCallback.onComplete(rewardEarned);
                    hasRewardVideoLoaded = false;
                    mRewardedAd = null;
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    super.onAdFailedToShowFullScreenContent(adError);
                    rewardAdCallback.onComplete(false);
                    hasRewardVideoLoaded = false;
                    Log.d(TAG, "onAdFailedToShowFullScreenContent");
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    super.onAdShowedFullScreenContent();
                    // maybeShowInterstitialAd reads this time to hold off interstitials for two
                    // minutes after a rewarded ad appears.
                    lastRewardedShowTime = System.currentTimeMillis();
                    Log.d(TAG, "onAdShowedFullScreenContent");
                }
            });
            // Reset before each showing so that a reward from an earlier video cannot carry into
            // this one.
            rewardEarned = false;
            Activity activityContext = ThemesActivity.this;

            mRewardedAd.show(activityContext, rewardItem -> {
                // Sets only the flags; unlocking waits for onAdDismissedFullScreenContent to pass
                // rewardEarned on.
                hasRewardVideoLoaded = false;
                rewardEarned = true;
                Log.d(TAG, "The user earned the reward.");
            });
        } else {
            // Online, loadRewardVideo runs; its onAdLoaded calls startWatch again, or its failure
            // path reports false. Offline, the user gets only a toast and the callback is not
            // called.
            hasRewardVideoLoaded = false;
            if (ExtensionKt.isNetworkAvailable(getApplicationContext()))
                loadRewardVideo(rewardAdCallback);
            else
                Toast.makeText(this, R.string.no_internet, Toast.LENGTH_SHORT).show();
            Log.d(TAG, "The rewarded ad wasn't ready yet. loading =" + loadingRewarded);
        }
    }

    /**
     * Static throttle state shared by all instances in the process; both values start at 0, so the
     * first check passes.
     */
    private static long lastAdMobInterstitialAdTime = 0;
    private static long lastAdMobInterstitialAdTimeError = 0;

    /**
     * If a failure is recorded, waits 300,000 ms from it; otherwise waits 120,000 ms from the last
     * successful load. Example: loaded at t, asked at t+90 s gives false; failed at e, asked at
     * e+4 min gives false, at e+6 min true.
     */
    static boolean shouldShowAdMobInterstitial() {
        if (lastAdMobInterstitialAdTimeError > 0) {
            return (System.currentTimeMillis() - lastAdMobInterstitialAdTimeError) > 5 * 60 * 1000;
        }
        return (System.currentTimeMillis() - lastAdMobInterstitialAdTime) > 120 * 1000;
    }

    /**
     * Clearing the error time puts the shorter two-minute rule back in force.
     */
    static void setAdMobInterstitialLoaded() {
        lastAdMobInterstitialAdTimeError = 0;
        lastAdMobInterstitialAdTime = System.currentTimeMillis();
    }

    /**
     * Leaves the success time alone; the error branch wins until the next successful load clears
     * it.
     */
    static void setAdMobInterstitialError() {
        lastAdMobInterstitialAdTimeError = System.currentTimeMillis();
    }

    private static long lastAdMobBannerAdTime = 0;
    private static long lastAdMobBannerAdTimeError = 0;

    /**
     * Same two-minute and five-minute rules as the interstitial check, with the banner's own pair
     * of timestamps.
     */
    static boolean shouldShowAdMobBanner() {
        if (lastAdMobBannerAdTimeError > 0) {
            return (System.currentTimeMillis() - lastAdMobBannerAdTimeError) > 5 * 60 * 1000;
        }
        return (System.currentTimeMillis() - lastAdMobBannerAdTime) > 120 * 1000;
    }

    static void setAdMobBannerLoaded() {
        lastAdMobBannerAdTime = System.currentTimeMillis();
        lastAdMobBannerAdTimeError = 0;
    }

    static void setAdMobBannerError() {
        lastAdMobBannerAdTimeError = System.currentTimeMillis();
    }


    /**
     * Each return from an activity started by this screen counts toward the interstitial cadence.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        maybeShowInterstitialAd();
    }

    /**
     * Ads and the app-level open ad are released before super.onDestroy so they do not stay tied
     * to a destroyed window.
     */
    @Override
    protected void onDestroy() {
        destroyAd();
        final Application app = getApplication();
        if (app instanceof LauncherApplication)
            ((LauncherApplication) app).dismissOpenAd();
        super.onDestroy();
    }

    /**
     * Does nothing below M. Continue starts the wallpaper permission flow and, when that returns
     * true, marks the request so onResume checks the result; Not now closes the screen, which was
     * never initialized.
     */
    private void requestPermission() {
        if (!PermissionUtils.ATLEAST_M) return;
        new AlertDialog.Builder(this)
                .setTitle(R.string.permission_dialog_title_other)
                .setCancelable(false).setMessage(R.string.permission_desc_storage)
                .setPositiveButton(R.string.btn_continue, (dialog, which) -> {
                    if (PermissionUtils.onWallpaperPermission(ThemesActivity.this)) {
                        permissionRequested = true;
                    }
                })
                .setNegativeButton(R.string.btn_not_now, (dialog, which) -> finish())
                .create().show();
    }

    private boolean permissionRequested = false;
    /**
     * Pre-incremented in maybeShowInterstitialAd: starting from 1, the 2nd, 5th, 8th and later
     * returns give multiples of 3 and try an interstitial.
     */
    private int count = 1;
    /**
     * Starts at 1. Showing the open ad lowers it and contentLoaded raises it; initSplashAd acts
     * only while it is below 2.
     */
    private int counting = 1;
    private boolean openAdShowing = false;

    @Override
    protected void onResume() {
        super.onResume();
        // Runs only after the permission dialog's flow below Tiramisu. A granted write-storage
        // permission runs the init that onCreate skipped, passing a null bundle, and then resumes
        // IronSource; a denial closes the screen.
        if (permissionRequested && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            permissionRequested = false;
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                init(null);
                onResumeX();
            } else {
                finish();
            }
        }
    }

    /**
     * Below Tiramisu on M and later, a missing read-storage permission defers init until onResume
     * confirms the grant; otherwise init runs at once with the saved state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && PermissionUtils.ATLEAST_M && ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            requestPermission();
        } else init(savedInstanceState);
    }

    @Override
    protected void init(Bundle savedInstance) {
        super.init(savedInstance);
        // Set before consent resolves so that onLoadCompleted and loadBanner find them even if ads
        // never start.
        mPreferences = getApplicationContext().getSharedPreferences("_theme", MODE_PRIVATE);
        bannerParentLayout = findViewById(R.id.ad_parent);
        // Ads start only when the consent callback passes true; with false, the screen runs
        // without banner or interstitial loads from here.
        ConsentHelper.initConsentForm(this, b -> {
            if (b) {
                initSplashAd();
                initAds();
            }
        });
    }


    @Override
    protected void onStart() {
        super.onStart();
        final Intent intent = getIntent();
        // Launches that carry the from_theme extra skip the open ad.
        if (intent.hasExtra("from_theme")) return;

        if (LauncherApplication.SHOW_ADMOB())
            initSplashAd();
    }

    /**
     * Becomes true once an AdMob interstitial has been dismissed; after that, showInterstitials
     * passes over AdMob and uses Appnext.
     */
    private boolean isAdMobClosed = false;

    private void initSplashAd() {
        // bannerParentLayout is null until init runs, so no open ad is requested before init; the
        // counting check lets the ad through only once per cycle.
        if (bannerParentLayout != null && counting < 2) {
            final Application app = getApplication();
            if (!(app instanceof LauncherApplication)) return;
            ((LauncherApplication) app).showOpenAd(new AppOpenManager.OnAdDismissListener() {
                @Override
                public void onAdDismissed() {
                    // Dismissing the open ad finishes the deferred contentLoaded.
                    contentLoaded();
                }


                @Override
                public void adShowed(boolean show) {
                    // Example: counting is 1; the ad shows and it drops to 0; content loads and it
                    // becomes 1, which is below 2 while the ad shows, so contentLoaded returns
                    // early; dismissal calls contentLoaded again, it becomes 2 and the screen
                    // proceeds.
                    openAdShowing = show;
                    if (show) {
                        counting--;
                    }
                }

                @Override
                public Activity getActivity() {
                    return ThemesActivity.this;
                }
            });
        }
    }

    @Override
    protected void contentLoaded() {
        counting++;
        if (openAdShowing && counting < 2)
            return;
        super.contentLoaded();
        // Consent has started the ads SDK (see init) before any ad is asked for here.
        if (LauncherApplication.SHOW_ADMOB()) initAds();
    }

    /**
     * Runs from both the consent callback and contentLoaded; loadBanner clears the container
     * first, so the second run replaces the first banner.
     */
    private void initAds() {
        loadBanner();
        loadInterstitials();
    }


    /**
     * Skipped within 120,000 ms of a rewarded ad appearing. When no interstitial could be shown,
     * it asks Appnext to load so a later attempt has one ready.
     */
    private void maybeShowInterstitialAd() {
        if ((System.currentTimeMillis() - lastRewardedShowTime) < 120_000) return;
        if (++count % 3 == 0 && Utilities.isNetworkAvailable(this)) {
            if (!showInterstitials()) loadAppNextInterstitials();
        }
    }

    /**
     * The old AdMob banner is removed before the ads flag is checked, so turning ads off also
     * clears the container. The AdMob path returns after its request; throttling, AdMob being off
     * or an exception during setup fall through to Appnext.
     */
    private void loadBanner() {
        bannerParentLayout = findViewById(R.id.ad_parent);
        bannerParentLayout.removeAllViews();
        if (mBannerAdmob != null) mBannerAdmob.destroy();
        mBannerAdmob = null;
        if (!LauncherApplication.LAUNCHER_SHOW_ADS()) return;
        bannerCounter++;
        if (LauncherApplication.SHOW_ADMOB() && shouldShowAdMobBanner()) {
            try {
                mBannerAdmob = new AdView(this);
                // The 16 dp top padding applies only to the AdMob banner; loadAppNextBanner sets
                // it back to 0.
                int paddingTop = dpToPx(16);

                AdSize adSize = getAdSize();
                mBannerAdmob.setAdSize(adSize);
                mBannerAdmob.setAdUnitId("YOUR_ADMOB_BANNER_AD_UNIT_ID");
                bannerParentLayout.setPadding(0, paddingTop, 0, 0);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.CENTER_HORIZONTAL;
                bannerParentLayout.addView(mBannerAdmob, lp);
                mBannerAdmob.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        setAdMobBannerLoaded();
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        setAdMobBannerError();
                        // On the UI thread, the failed AdMob view is destroyed and removed before
                        // the Appnext banner takes its place.
                        runOnUiThread(() -> {
                            bannerParentLayout.removeAllViews();
                            if (mBannerAdmob != null)
                                mBannerAdmob.destroy();
                            mBannerAdmob = null;
                            loadAppNextBanner();
                        });
                    }
                });
                mBannerAdmob.loadAd(new AdRequest.Builder().build());
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        loadAppNextBanner();
    }

    /**
     * Replaces any earlier Appnext banner; on an error the container is emptied, and no other
     * network is tried.
     */
    private void loadAppNextBanner() {
        bannerParentLayout.removeAllViews();

        if (!LauncherApplication.LAUNCHER_SHOW_ADS()) return;
        if (mBannerAppNext != null) mBannerAppNext.destroy();
        mBannerAppNext = new com.appnext.banners.BannerView(this);
        mBannerAppNext.setPlacementId("YOUR_APPNEXT_BANNER_PLACEMENT_ID"); // Your placement id here
        mBannerAppNext.setBannerSize(com.appnext.banners.BannerSize.BANNER);
        mBannerAppNext.setBannerListener(new BannerListener() {

            @Override
            public void onError(AppnextError appnextError) {
                super.onError(appnextError);
                bannerParentLayout.removeAllViews();
            }

            @Override
            public void onAdLoaded(String bannerId, AppnextAdCreativeType creativeType) {
                super.onAdLoaded(bannerId, creativeType);
            }
        });
        mBannerAppNext.loadAd(new com.appnext.banners.BannerAdRequest());
        bannerParentLayout.setPadding(0, 0, 0, 0);
        bannerParentLayout.setBackgroundColor(Color.TRANSPARENT);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        bannerParentLayout.addView(mBannerAppNext, lp);
    }

    /**
     * If AdMob is off or throttled, goes straight to Appnext. A loaded AdMob ad is kept for
     * showInterstitials; its dismissal and any load failure both start an Appnext load, unless the
     * activity is finishing.
     */
    private void loadInterstitials() {
        if (!LauncherApplication.LAUNCHER_SHOW_ADS()) return;
        if (!LauncherApplication.SHOW_ADMOB() || !shouldShowAdMobInterstitial()) {
            loadOtherInterstitial();
            return;
        }
        String adUnitId = "YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID";
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, adUnitId, adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        super.onAdLoaded(interstitialAd);
                        setAdMobInterstitialLoaded();
                        mInterstitialAdMob = interstitialAd;
                        mInterstitialAdMob.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                super.onAdDismissedFullScreenContent();
                                isAdMobClosed = true;
                                try {
                                    runOnUiThread(() -> {
                                        if (!isFinishing())
                                            loadOtherInterstitial();
                                    });
                                    // Cleared after dismissal so showInterstitials never shows the
                                    // same AdMob ad twice.
                                    mInterstitialAdMob = null;
                                } catch (Exception ignored) {
                                }
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        setAdMobInterstitialError();
                        try {
                            runOnUiThread(() -> {
                                if (!isFinishing())
                                    loadOtherInterstitial();
                            });
                        } catch (Exception ignored) {
                        }
                    }
                });
    }

    /**
     * Runs only on Lollipop and later. Each call destroys the previous Appnext interstitial, and
     * closing an ad reloads it so the next show has one ready.
     */
    private void loadOtherInterstitial() {
        if (!LauncherApplication.LAUNCHER_SHOW_ADS()) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (interstitialAppNext != null) interstitialAppNext.destroy();
            interstitialAppNext = new Interstitial(this, "YOUR_APPNEXT_INTERSTITIAL_PLACEMENT_ID");
            interstitialAppNext.setOnAdClosedCallback(() -> {
                interstitialAppNext.loadAd();
            });
            interstitialAppNext.setOrientation("portrait");
            interstitialAppNext.setBackButtonCanClose(true);
            interstitialAppNext.loadAd();
        }
    }

    /**
     * Reloads only an instance that loadOtherInterstitial has already created; if none exists, it
     * does nothing.
     */
    private void loadAppNextInterstitials() {
        if (!LauncherApplication.LAUNCHER_SHOW_ADS()) return;

        if (interstitialAppNext != null && !interstitialAppNext.isAdLoaded())
            interstitialAppNext.loadAd();
    }

    /**
     * Keeps at least 30,000 ms between interstitials through a timestamp it shares with
     * SettingsActivity. Prefers the held AdMob ad unless one was already dismissed, then a loaded
     * Appnext ad; returns true only when a show started.
     */
    private boolean showInterstitials() {
        if (!LauncherApplication.LAUNCHER_SHOW_ADS()) return false;
        if (System.currentTimeMillis() - SettingsActivity.lastInterstitialTime < 30000) return false;
        if (!isAdMobClosed && mInterstitialAdMob != null) {
            mInterstitialAdMob.show(ThemesActivity.this);
            SettingsActivity.lastInterstitialTime = System.currentTimeMillis();
            return true;
        } else if (interstitialAppNext != null && interstitialAppNext.isAdLoaded()) {
            interstitialAppNext.showAd();
            SettingsActivity.lastInterstitialTime = System.currentTimeMillis();
            return true;
        } else {
            Log.i(TAG, "Unable to show interstitial ad content, InterstitialAd instance is null.");
            return false;
        }
    }

    private void destroyAd() {
        // With ads disabled, nothing is destroyed here.
        if (!LauncherApplication.LAUNCHER_SHOW_ADS()) return;

        if (interstitialAppNext != null)
            interstitialAppNext.destroy();

        if (mBannerAdmob != null)
            mBannerAdmob.destroy();

        if (mBannerAppNext != null)
            mBannerAppNext.destroy();
    }

    /**
     * Converts the screen width to dp and truncates it; for example, 1080 px at density 2.75 gives
     * 392 dp, the width passed for the anchored adaptive banner in the current orientation.
     */
    private AdSize getAdSize() {

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float widthPixels = displayMetrics.widthPixels;
        float density = displayMetrics.density;
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Rounds to the nearest pixel: 16 dp at density 2.75 gives 44 px.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Makes onLoadCompleted update the status bar color only on its first call in this instance.
     */
    private boolean statusColorUpdated = false;

    /**
     * The first call ever only stores a timestamp, so the dialog never appears on first use.
     * Later, once 8 hours (28,800,000 ms) have passed and the device is online, it asks for a
     * recommended theme and skips packages already offered.
     */
    @Override
    protected void onLoadCompleted(boolean success) {
        if (!statusColorUpdated) {
            updateStatusColor();
            statusColorUpdated = true;
        }
        Intent intent = getIntent();
        if (intent.hasExtra("from_theme")) return;
        if (isDestroyed() || isFinishing()) return;

        if (mPreferences == null)
            mPreferences = getApplicationContext().getSharedPreferences("_theme", MODE_PRIVATE);

        long time = mPreferences.getLong("time_theme_dialog", 0);
        if (time == 0) {
            mPreferences.edit().putLong("time_theme_dialog", System.currentTimeMillis()).apply();
            return;
        }
        if (System.currentTimeMillis() - time > 8 * 60 * 60 * 1000 && Utilities.isNetworkAvailable(this)) {
            // The stored set is copied into a mutable list; the callback appends to it and saves
            // it back as a new HashSet.
            List<String> prevTheme = new ArrayList<>(mPreferences.getStringSet("theme_packages_list", new TreeSet<>()));
            ProUtils.INSTANCE.getRecommendTheme(getApplicationContext(), prevTheme, dyThemeEntity -> {
                // For an installed recommendation, nothing is saved, so the timer is not reset and
                // the next load asks again.
                if (!dyThemeEntity.isInstalled()) {
                    prevTheme.add(dyThemeEntity.getPackageName());

                    DialogUtils.showNewThemeDialog(this, dyThemeEntity, dyThemeEntity.getIcon(), dyThemeEntity.getPromo());
                    mPreferences.edit().putLong("time_theme_dialog", System.currentTimeMillis())
                            .putStringSet("theme_packages_list", new HashSet<>(prevTheme))
                            .apply();
                }
            });
        }
    }

    /**
     * Called only after a granted permission in onResume, and skipped when ads are off or below M.
     */
    protected void onResumeX() {
        if (!LauncherApplication.LAUNCHER_SHOW_ADS()) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            IronSource.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // When ads are disabled, IronSource receives no pause, matching the ads check in
        // onResumeX.
        if (!LauncherApplication.LAUNCHER_SHOW_ADS()) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            IronSource.onPause(this);
    }

    private void logE(String tag, String message) {
        Log.e(tag, message);
    }
}
