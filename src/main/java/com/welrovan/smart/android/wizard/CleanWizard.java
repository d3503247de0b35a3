/*
 * Records memory-clean runs and answers to a rate prompt in the "_clean_pref" preferences file,
 * and drives the result panel shown on the launcher after a clean. onCleanCompleted logs each run
 * and, together with canShowRate's back-off, decides whether the rate prompt should be offered.
 * showBoostResult fades the panel in and, when ads are allowed and a network is available, fills
 * its extra area with either the rate view or a native ad from AdMob or Appnext, which also
 * schedules the fade-out. Loaded ad objects live in static fields so releaseAd can destroy them,
 * either from the cancel button or from a Runnable posted on a main-thread handler. The static
 * startTime is shared: ad loads reset it, and listeners compute the remaining display time against
 * it.
 */
package com.welrovan.smart.android.wizard;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.appnext.core.AppnextAdCreativeType;
import com.appnext.core.AppnextError;
import com.appnext.nativeads.MediaView;
import com.appnext.nativeads.NativeAdListener;
import com.appnext.nativeads.NativeAdRequest;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.AdChoicesView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.LauncherApplication;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.Utilities;
import com.welrovan.smart.android.blur.RippleLayout;
import com.welrovan.smart.android.core.utils.ThemeUtils;
import com.welrovan.smart.android.diy.ThemeHelper;
import com.welrovan.smart.android.news.utils.AdHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class CleanWizard {
    /**
     * Counts one answer to the rate prompt and stamps its time under separate yes and no keys;
     * canShowRate reads these four keys to space out later prompts. A missing count reads as 0, so
     * the first answer stores 1.
     */
    public static void onRateUpdate(Context context, boolean isYes) {
        SharedPreferences preferences = context.getSharedPreferences("_clean_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        if (isYes)
            editor.putLong("rate_count_yes", preferences.getLong("rate_count_yes", 0) + 1)
                    .putLong("rate_yes_time", System.currentTimeMillis()).apply();
        else
            editor.putLong("rate_count_no", preferences.getLong("rate_count_no", 0) + 1)
                    .putLong("rate_no_time", System.currentTimeMillis()).apply();
    }

    // The waiting period before asking again grows with the number of earlier answers.
    private static boolean canShowRate(SharedPreferences preferences) {
        // Absent keys read as 0, so on a fresh install totalCount and lastRateTime are both 0 and
        // the final check passes at once.
        long yesCount = preferences.getLong("rate_count_yes", 0);
        long noCount = preferences.getLong("rate_count_no", 0);
        long yesTime = preferences.getLong("rate_yes_time", 0);
        long noTime = preferences.getLong("rate_no_time", 0);

        long totalCount = yesCount + noCount;
        // The newer answer starts the waiting period, whichever kind it was.
        long lastRateTime = Math.max(yesTime, noTime);
        long timeInMili = System.currentTimeMillis();
        // 7200000 ms is two hours per "no" and 18000000 ms is five hours per "yes". Each check
        // alone is enough to return true, so the smallest applicable bound decides. For example, 1
        // yes and 2 noes give bounds of 4 h, 5 h and 3 h, so 3 h since the last answer suffices.
        if (noCount > 0 && timeInMili - lastRateTime > noCount * 7200000L)
            return true;
        if (yesCount > 0 && timeInMili - lastRateTime > yesCount * 18000000L)
            return true;
        // The fallback bound is one hour per answer of either kind. With both counts at 0 it only
        // needs elapsed time above 0.
        return timeInMili - lastRateTime > totalCount * DateUtils.HOUR_IN_MILLIS;
    }

    /**
     * Logs one clean run and reports whether the caller should offer the rate prompt. It returns
     * true only if the run actually cleaned, cleanedMem is above 150 (in whatever unit the caller
     * passes), more than five hours have passed since last_time, and canShowRate agrees. last_time
     * is written by getRateView when the prompt is shown.
     */
    public static boolean onCleanCompleted(Context context, long cleanedMem, boolean isCleaned) {
        SharedPreferences preferences = context.getSharedPreferences("_clean_pref", Context.MODE_PRIVATE);
        long cleanCount = preferences.getLong("clean_count", 0);
        long cleanedTotal = preferences.getLong("clean_memory_total", 0);
        long lastTime = preferences.getLong("last_time", 0);

        // Run numbers start at 1, so each call adds one pair of keys such as clean_memory_index_1
        // and time_clean_1. Nothing here ever removes them.
        long count = cleanCount + 1;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("clean_memory_total", cleanedTotal + cleanedMem)
                .putLong("clean_memory_index_" + count, cleanedMem)
                .putLong("time_clean_" + count, System.currentTimeMillis())
                .putLong("clean_count", count);
        // last_time defaults to 0, so before the first prompt only the other conditions apply.
        if (isCleaned && cleanedMem > 150 &&
                System.currentTimeMillis() - lastTime > 18000000L &&
                canShowRate(preferences)) {
            // The counters and per-run entries are saved on this path too.
            editor.apply();
            return true;
        }
        editor.apply();
        return false;
    }

    /**
     * Shows the message as a toast at the top of the screen. On Android 13 (TIRAMISU) and later,
     * only the toast is shown; on earlier versions the launcher's ripple_layout is made visible
     * and also plays a ripple from v.
     */
    public static void showBoostRipple(Launcher launcher, String text, View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            new CustomToast.Builder(launcher)
                    .setMessage(text)
                    .setIcon(R.drawable.ic_cleaner_done)
                    .setTop()
                    .show();
        } else {
            RippleLayout rl = launcher.findViewById(R.id.ripple_layout);
            rl.setVisibility(View.VISIBLE);
            rl.initLayer();
            rl.showRipple(v);
            new CustomToast.Builder(launcher)
                    .setMessage(text)
                    .setIcon(R.drawable.ic_cleaner_done)
                    .setTop()
                    .show();
        }
    }

    /**
     * The handler runs on the main looper, so releaseAd runs on the UI thread. Because there is
     * one shared Runnable instance, removeCallbacks can drop a pending release before a new one is
     * posted.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());
    private static final Runnable mRunnableClean = CleanWizard::releaseAd;

    /**
     * Shows the boost result panel. Without ad content it fades in over 1 s, holds for 3 s, fades
     * out over 1 s and is then hidden. With ad content, the extra area fades in after the panel;
     * the rate path ends with a fade-out delayed 5 s, while on the ad path the loaders start the
     * fade-out.
     */
    public static void showBoostResult(final Launcher launcher, String text, final boolean rate, final View bgV) {
        final View v = launcher.findViewById(R.id.booster_result);
        // The theme can override the text colour through "booster_result_text"; otherwise the
        // opaque fallback colour is used.
        final int textColor = ThemeHelper.get().getTheme().getColor("booster_result_text", 0xff3038c0);
        final TextView tv = v.findViewById(R.id.boost_result);
        final FrameLayout fl = v.findViewById(R.id.booster_result_extra);
        tv.setTextColor(textColor);
        tv.setText(text);
        // The text is set before this check, so a second call while the panel is showing only
        // updates the message and restarts no animation.
        if (v.getVisibility() == View.VISIBLE) {
            return;
        }
        final View btCancel = v.findViewById(R.id.booster_result_cancel);
        btCancel.setVisibility(View.GONE);
        fl.removeAllViews();
        v.setVisibility(View.VISIBLE);
        final RippleLayout rl = launcher.findViewById(R.id.ripple_layout);
        rl.setVisibility(View.VISIBLE);
        rl.initLayer();
        v.setAlpha(0f);
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator animIn = ObjectAnimator.ofFloat(v, "alpha", 0f, 1f);
        animIn.setDuration(1000);
        animIn.setInterpolator(new AccelerateDecelerateInterpolator());
        // The ripple from bgV starts only after the panel is fully opaque.
        animIn.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                rl.setVisibility(View.VISIBLE);
                rl.showRipple(bgV);
            }
        });
        // animOut and animOut2 are identical fade-outs. animOut is played inside the set, while
        // animOut2 is started on its own by the cancel button, the rate buttons or the ad
        // listeners, so it still runs after set.cancel().
        ObjectAnimator animOut = ObjectAnimator.ofFloat(v, "alpha", 1f, 0f);
        animOut.setDuration(1000);
        animOut.setInterpolator(new DecelerateInterpolator());
        animOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                v.setVisibility(View.GONE);
            }
        });
        ObjectAnimator animOut2 = ObjectAnimator.ofFloat(v, "alpha", 1f, 0f);
        animOut2.setDuration(1000);
        animOut2.setInterpolator(new DecelerateInterpolator());
        animOut2.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                v.setVisibility(View.GONE);
            }
        });
        // The extra area is used only with a network, the application's ads flag set, and API 21
        // or later; otherwise the plain fade in the else branch runs.
        if (Utilities.isNetworkAvailable(launcher) && LauncherApplication.LAUNCHER_SHOW_ADS()
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            fl.setVisibility(View.VISIBLE);
            fl.setAlpha(0f);
            ObjectAnimator animIn2 = ObjectAnimator.ofFloat(fl, "alpha", 0f, 1f);
            animIn2.setDuration(1000);
            animIn2.setInterpolator(new AccelerateDecelerateInterpolator());
            // Rate path: the set plays the panel fade-in, the extra-area fade-in, then animOut
            // after 5 s. Tapping cancel here also counts as a "no" answer.
            if (rate) {
                btCancel.setVisibility(View.VISIBLE);
                animOut.setStartDelay(5000);
                set.playSequentially(animIn, animIn2, animOut);
                getRateView(launcher, fl, animOut2, set);
            } else {
                // Ad path: the set stops once the extra area is visible. The loaders replace this
                // 5000 ms with their own delay before starting animOut2, except when AdHelper
                // refuses a new AdMob load, where it starts as is.
                animOut2.setStartDelay(5000);
                set.playSequentially(animIn, animIn2);

                // Resetting startTime here makes the Appnext timing count from now;
                // loadAdMobNative resets it again itself.
                startTime = System.currentTimeMillis();
                // nextInt(4) == 1 sends about one call in four to Appnext, and all calls go there
                // when AdMob is disabled.
                if (new Random().nextInt(4) == 1 || !LauncherApplication.SHOW_ADMOB()) {
                    loadAdnShowAppnext(launcher, fl, btCancel, animOut2, set);
                } else {
                    loadAdMobNative(launcher, "ca-app-pub-0000000000000000/0000000001", fl, btCancel, animOut2, set);
                }
            }
            set.start();

            // Cancel stops the set, fades out almost at once (10 ms), and replaces any pending
            // delayed release with an immediate one.
            btCancel.setOnClickListener(v1 -> {
                set.cancel();
                animOut2.setStartDelay(10);
                animOut2.start();

                mHandler.removeCallbacks(mRunnableClean);
                mHandler.post(mRunnableClean);

                if (rate) {
                    onRateUpdate(launcher, false);
                }
            });
        } else {
            // Plain path: 1 s in, a 3 s hold, then 1 s out.
            animOut.setStartDelay(3000);
            fl.setVisibility(View.GONE);
            btCancel.setVisibility(View.GONE);
            set.playSequentially(animIn, animOut);
            set.start();
        }
    }

    /**
     * Writing last_time when the prompt appears starts onCleanCompleted's five-hour gate. Both
     * buttons cancel the set and run the passed fade-out after 10 ms. "Rate" opens this app's
     * store listing and counts a yes; "later" counts a no.
     */
    private static void getRateView(Launcher launcher, FrameLayout fl, Animator animOut, AnimatorSet set) {
        launcher.getSharedPreferences("_clean_pref", Context.MODE_PRIVATE).edit()
                .putLong("last_time", System.currentTimeMillis())
                .apply();
        fl.removeAllViews();
        View rateView = launcher.getLayoutInflater().inflate(R.layout.layout_boost_rate, fl, false);
        rateView.findViewById(R.id.btn_boost_rate).setOnClickListener(v2 -> {
            set.cancel();
            animOut.setStartDelay(10);
            animOut.start();
            ThemeUtils.openMarketPackage(launcher, launcher.getPackageName());
            onRateUpdate(launcher, true);
        });

        rateView.findViewById(R.id.btn_boost_rate_later).setOnClickListener(v2 -> {
            set.cancel();
            animOut.setStartDelay(10);
            animOut.start();
            onRateUpdate(launcher, false);
        });
        fl.addView(rateView);
    }

    /**
     * At most one ad of each kind is held. getAppnextAdView, getInAdMobView and showInlineBanner
     * fill these fields, and releaseAd destroys and clears them.
     */
    private static AdView inlineBannerView;
    private static NativeAd _adMobNativeAd;
    private static com.appnext.nativeads.NativeAd _nativeAd;

    /**
     * Each field is nulled after destroy, so a second call, such as the delayed Runnable after the
     * cancel button already released the ads, finds nothing to do.
     */
    public static void releaseAd() {
        if (_nativeAd != null) {
            _nativeAd.destroy();
            _nativeAd = null;
        }
        if (_adMobNativeAd != null) {
            _adMobNativeAd.destroy();
            _adMobNativeAd = null;
        }
        if (inlineBannerView != null) {
            inlineBannerView.destroy();
            inlineBannerView = null;
        }
    }

    /**
     * Runs only with AdMob enabled. On a failed load it switches to the UI thread, releases every
     * held ad (not only the banner) and empties parent.
     */
    public static void loadAdnShowSearchUi(Launcher launcher, FrameLayout parent) {
        if (LauncherApplication.SHOW_ADMOB()) {
            showInlineBanner(launcher, parent, new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    super.onAdFailedToLoad(adError);
                    launcher.runOnUiThread(() -> {
                        releaseAd();
                        parent.removeAllViews();
                    });
                }
            });
        }
    }

    /**
     * Passes no cancel button, fade-out or set, so the loaders only fill parent. A null fade-out
     * also selects the other Appnext placement, and a failed AdMob load falls back to Appnext.
     */
    public static void loadAdnShow(Launcher launcher, FrameLayout parent) {
        if (LauncherApplication.SHOW_ADMOB()) {
            loadAdMobNative(launcher, "ca-app-pub-0000000000000000/0000000002", parent, null, null, null);
        } else if (LauncherApplication.LAUNCHER_SHOW_ADS()) {
            loadAdnShowAppnext(launcher, parent, null, null, null);
        }
    }

    /**
     * Initialised when the class loads. Every delay below is "target minus time elapsed since
     * startTime".
     */
    static long startTime = System.currentTimeMillis();

    private static void loadAdnShowAppnext(Launcher launcher, FrameLayout parentView, View btCancel, Animator animOut, AnimatorSet set) {
        if (launcher == null || launcher.isFinishing()) return;

        // The placement is chosen by whether a fade-out is supplied: the result panel passes one,
        // while standalone calls from loadAdnShow pass null.
        com.appnext.nativeads.NativeAd ad = new com.appnext.nativeads.NativeAd(launcher,
                animOut == null ?
                        "00000000-0000-0000-0000-000000000001" :
                        "00000000-0000-0000-0000-000000000002");
        ad.setPrivacyPolicyColor(0);
        ad.setPrivacyPolicyPosition(1);
        ad.setAdListener(new NativeAdListener() {
            @Override
            public void onAdLoaded(com.appnext.nativeads.NativeAd ad, AppnextAdCreativeType adCreativeType) {
                super.onAdLoaded(ad, adCreativeType);
                // The cancel button appears before the finishing check, so it is shown even when
                // the ad is not bound.
                if (btCancel != null) {
                    btCancel.setVisibility(View.VISIBLE);
                }
                if (launcher.isFinishing()) return;
                getAppnextAdView(launcher, parentView, ad);
                if (animOut != null) {
                    long time = System.currentTimeMillis();
                    // The ad stays for ten minutes (600000 ms) counted from startTime. For
                    // example, if it loads 2 s after startTime, both the fade-out and releaseAd
                    // are scheduled 598 s from now.
                    animOut.setStartDelay(600000L - (time - startTime));
                    animOut.start();

                    mHandler.removeCallbacks(mRunnableClean);
                    mHandler.postDelayed(mRunnableClean, 600000L - (time - startTime));
                }
            }

            @Override
            public void onError(com.appnext.nativeads.NativeAd ad, AppnextError adError) {
                super.onError(ad, adError);
                // On an error, every held ad is released, not just Appnext. The fade-out keeps the
                // panel up until 4 s after startTime: an error after 1.5 s gives a 2.5 s delay,
                // and after 4 s the 10 ms floor applies.
                releaseAd();
                if (btCancel != null) {
                    btCancel.setVisibility(View.VISIBLE);
                }
                if (animOut != null) {
                    long time = System.currentTimeMillis();
                    animOut.setStartDelay(Math.max(4000L - (time - startTime), 10L));
                    animOut.start();
                }
            }
        });
        // Only static creatives are requested and cached.
        NativeAdRequest request = new NativeAdRequest()
                .setCachingPolicy(NativeAdRequest.CachingPolicy.STATIC_ONLY)
                .setCreativeType(
                        NativeAdRequest.CreativeType.STATIC_ONLY
                );
        ad.loadAd(request);
    }

    /**
     * Replaces parent's content with a freshly bound Appnext ad and keeps the ad in _nativeAd for
     * releaseAd. Any previously held Appnext ad is destroyed first.
     */
    private static void getAppnextAdView(Launcher launcher, FrameLayout parentView,
                                         com.appnext.nativeads.NativeAd ad) {
        parentView.removeAllViews();
        parentView.setVisibility(View.VISIBLE);
        View view = launcher.getLayoutInflater().inflate(R.layout.layout_appnext_ad, parentView, false);
        if (_nativeAd != null) {
            _nativeAd.destroy();
            _nativeAd = null;
        }

        ImageView nativeAdIcon = view.findViewById(R.id.native_ad_icon);
        TextView nativeAdTitle = view.findViewById(R.id.native_ad_title);
        MediaView nativeAdMedia = view.findViewById(R.id.native_ad_media);
        TextView nativeAdBody = view.findViewById(R.id.native_ad_body);
        Button nativeAdCallToAction = view.findViewById(R.id.native_ad_call_to_action);
        TextView nativeAdSocialContext = view.findViewById(R.id.native_ad_social_context);

        // A rating of "0" hides the label; INVISIBLE keeps its space in the layout.
        if (ad.getStoreRating().trim().equals("0")) {
            nativeAdSocialContext.setVisibility(View.INVISIBLE);
        } else {
            nativeAdSocialContext.setText(ad.getStoreRating());
        }
        nativeAdTitle.setText(ad.getAdTitle());
        nativeAdBody.setText(ad.getAdDescription());
        nativeAdCallToAction.setText(ad.getCTAText());
        ad.setMediaView(nativeAdMedia);
        ad.downloadAndDisplayImage(launcher, nativeAdIcon, ad.getIconURL());

        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdMedia);
        clickableViews.add(nativeAdCallToAction);
        // The view is attached before na_view is looked up through parentView, so that lookup can
        // find it.
        parentView.addView(view);
        ad.registerClickableViews(clickableViews);
        ad.setNativeAdView(parentView.findViewById(R.id.na_view));
        _nativeAd = ad;
    }

    /**
     * Width in dp is pixels divided by density: for 1080 px at density 3.0 this gives 360, and a
     * 350 dp adaptive banner is requested. True means the request was sent, not that an ad loaded.
     * If loadAd throws, the AdView stays in parent but is not stored for releaseAd.
     */
    public static boolean showInlineBanner(Launcher launcher, FrameLayout parentView, AdListener listener) {
        parentView.removeAllViews();
        DisplayMetrics metrics = launcher.getResources().getDisplayMetrics();
        int width = (int) (metrics.widthPixels / metrics.density);
        AdSize adSize = AdSize.getPortraitInlineAdaptiveBannerAdSize(launcher, width - 10);
        Log.e("SIZE", "adSize=>" + adSize);
        AdView mAdView = new AdView(launcher);
        mAdView.setAdListener(listener);
        mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000003");
        mAdView.setAdSize(adSize);
        parentView.addView(mAdView);
        try {
            mAdView.loadAd(new AdRequest.Builder().build());
        } catch (Exception e) {
            return false;
        }
        inlineBannerView = mAdView;
        return true;
    }

    /**
     * Requests an AdMob native ad for unit name and binds it into parentView. When a fade-out is
     * given, it is first started about 14 s out as a fallback; a later load or failure callback
     * sets a new delay and starts it again.
     */
    public static void loadAdMobNative(Launcher launcher, String name, FrameLayout parentView,
                                       View btCancel, Animator animOut, AnimatorSet set) {
        if (launcher == null || launcher.isFinishing() || !LauncherApplication.SHOW_ADMOB()) return;
        // AdHelper tracks a per-unit state. Loading, loaded and error are recorded against name.
        // With no request sent, the result still fades out and can be cancelled, as after a failed load.
        if (!AdHelper.shouldShowAdMobNative(name)) {
            if (btCancel != null) btCancel.setVisibility(View.VISIBLE);
            if (animOut != null) animOut.start();
            return;
        }

        AdHelper.setAdMobNativeLoading(name);
        startTime = System.currentTimeMillis();

        AdLoader adLoader = new AdLoader.Builder(launcher, name)
                .forNativeAd(nativeAd -> launcher.runOnUiThread(() -> {
                    if (btCancel != null) {
                        btCancel.setVisibility(View.VISIBLE);
                    }
                    if (launcher.isFinishing()) return;
                    AdHelper.setAdMobNativeLoaded(name);
                    getInAdMobView(launcher, parentView, nativeAd);
                    if (animOut != null) {
                        long time = System.currentTimeMillis();
                        animOut.setStartDelay(600000L - (time - startTime));
                        animOut.start();

                        mHandler.removeCallbacks(mRunnableClean);
                        mHandler.postDelayed(mRunnableClean, 600000L - (time - startTime));
                    }
                }))
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // The error state is recorded before switching to the UI thread.
                        AdHelper.setAdMobNativeError(name);
                        launcher.runOnUiThread(() -> {
                            releaseAd();
                            // With no fade-out (standalone use), a failure falls back to Appnext.
                            // With a fade-out, the cancel button is shown, a running set is
                            // cancelled, and the panel fades out 4 s after startTime, or after 10
                            // ms if that has already passed.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                                    && animOut == null) {
                                loadAdnShowAppnext(launcher, parentView, btCancel, null, null);
                            } else if (animOut != null) {
                                if (btCancel != null) {
                                    btCancel.setVisibility(View.VISIBLE);
                                }
                                long time = System.currentTimeMillis();
                                long delay = Math.max(4000L - (time - startTime), 10L);
                                if (set != null && set.isRunning()) {
                                    set.cancel();
                                }
                                animOut.setStartDelay(delay);
                                animOut.start();
                            }
                        });
                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder().build())
                .build();
        adLoader.loadAd(new AdRequest.Builder().build());

        if (animOut != null) {
            long time = System.currentTimeMillis();
            // Right after the request, elapsed time is near 0, so the fallback delay is about 14
            // s.
            long delay = Math.max(14000L - (time - startTime), 10L);
            animOut.setStartDelay(delay);
            animOut.start();
        }
    }

    /**
     * Binds a loaded AdMob ad into a NativeAdView that replaces parent's content. Asset views for
     * advertiser, headline and body are registered only when the asset exists. A missing icon,
     * headline or body is hidden with GONE, and a missing rating with INVISIBLE. The previously
     * held AdMob ad is destroyed first.
     */
    private static void getInAdMobView(Launcher launcher, FrameLayout parentView, NativeAd ad) {
        if (launcher.isFinishing()) return;
        parentView.removeAllViews();
        parentView.setVisibility(View.VISIBLE);
        if (_adMobNativeAd != null) {
            _adMobNativeAd.destroy();
            _adMobNativeAd = null;
        }

        com.google.android.gms.ads.nativead.NativeAdView view = (com.google.android.gms.ads.nativead.NativeAdView) launcher.getLayoutInflater().inflate(R.layout.layout_native_admob, parentView, false);

        ImageView nativeAdIcon = view.findViewById(R.id.native_ad_icon);
        TextView nativeAdTitle = view.findViewById(R.id.native_ad_title);
        TextView nativeAdBody = view.findViewById(R.id.native_ad_body);
        Button nativeAdCallToAction = view.findViewById(R.id.native_ad_call_to_action);
        TextView nativeAdSocialContext = view.findViewById(R.id.native_ad_social_context);
        TextView nativeAdSponsored = view.findViewById(R.id.sponsored_label);
        AdChoicesView adChoicesView = view.findViewById(R.id.ad_choice);
        Double rating = ad.getStarRating();
        if (rating == null) {
            nativeAdSocialContext.setVisibility(View.INVISIBLE);
        } else {
            // The rating is shown as its Double text, for example "4.5".
            nativeAdSocialContext.setText("" + rating);
        }

        if(ad.getIcon() != null) {
            if (ad.getIcon().getDrawable() != null) {
                nativeAdIcon.setImageDrawable(ad.getIcon().getDrawable());
            } else {
                // With no drawable supplied, the icon is loaded from its URI through Glide using
                // the application context.
                Uri uri = ad.getIcon().getUri();
                Glide.with(launcher.getApplicationContext())
                        .load(uri)
                        .into(nativeAdIcon);
            }
        } else {
            nativeAdIcon.setVisibility(View.GONE);
        }

        if(ad.getAdvertiser() != null) {
            nativeAdSponsored.setText(ad.getAdvertiser());
            view.setAdvertiserView(nativeAdSponsored);
        }

        if(ad.getHeadline() != null) {
            nativeAdTitle.setText(ad.getHeadline());
            view.setHeadlineView(nativeAdTitle);
        } else {
            nativeAdTitle.setVisibility(View.GONE);
        }

        if (ad.getBody() != null) {
            nativeAdBody.setText(ad.getBody());
            view.setBodyView(nativeAdBody);
        } else {
            nativeAdBody.setVisibility(View.GONE);
        }

        // The call-to-action view is registered below even when it has no text.
        if (ad.getCallToAction()!= null) {
            nativeAdCallToAction.setText(ad.getCallToAction());
        }

        com.google.android.gms.ads.nativead.MediaView nativeAdMedia = view.findViewById(R.id.adMedia);
        nativeAdMedia.setImageScaleType(ImageView.ScaleType.FIT_CENTER);
        if (ad.getMediaContent() != null) {
            nativeAdMedia.setMediaContent(ad.getMediaContent());
        }

        view.setCallToActionView(nativeAdCallToAction);
        view.setAdChoicesView(adChoicesView);
        view.setMediaView(nativeAdMedia);
        // The asset views are registered before setNativeAd is called.
        view.setNativeAd(ad);
        parentView.addView(view);
        _adMobNativeAd = ad;
    }
}
