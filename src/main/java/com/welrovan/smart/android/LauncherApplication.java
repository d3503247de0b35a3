package com.welrovan.smart.android;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.ads.MobileAds;
import com.welrovan.smart.android.diy.ThemeHelper;
import com.welrovan.smart.android.news.NewsLayout;
import com.welrovan.smart.android.news.NewsListLayout;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.LockSetting;
import com.welrovan.smart.android.utils.AppOpenManager;

/**
 * The process-wide start: reads the pro state, sets up settings, themes and the news feeds, and
 * holds the ads switches.
 */
public class LauncherApplication extends Application {

    /** The paid app whose presence turns the ads off. */
    public static final String PRO_PACKAGE = "com.welrovan.smart.android.pro";

    /** True only when the pro app is installed; checked at start. */
    public static boolean isProInstalled;

    /** Set once consent has let the ads SDK start. */
    private static boolean sMobileAdsStarted;

    private AppOpenManager appOpenManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Checked only here, so installing or removing the pro app takes effect after the process
        // restarts.
        isProInstalled = isInstalled(this, PRO_PACKAGE);
        AppSettings.get(this);
        ThemeHelper.init(this);
        LockSetting.init(this);
        NewsLayout.initTaboola();
        NewsListLayout.initTaboola();
    }

    private static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            // Any lookup failure counts as not installed.
            return false;
        }
    }

    /** Ads show for everyone but a pro user. */
    public static boolean LAUNCHER_SHOW_ADS() {
        return !isProInstalled;
    }

    /** AdMob requests go out only for a non-pro user, after consent has started the ads SDK. */
    public static boolean SHOW_ADMOB() {
        return LAUNCHER_SHOW_ADS() && sMobileAdsStarted;
    }

    /** GameZop's game links are promotions: shown where ads are. */
    public static boolean showGameZop(Context context) {
        return LAUNCHER_SHOW_ADS();
    }

    /** Consent allows ads: the ads SDK starts, and from now on AdMob may be asked for ads. */
    public void initializeMobileAdsSdk(int consentStatus) {
        MobileAds.initialize(this);
        // Never cleared, so once the SDK has started, AdMob stays allowed for the life of the
        // process.
        sMobileAdsStarted = true;
    }

    /** The theme screens' app-open ad; none for a pro user or before consent. */
    public void showOpenAd(AppOpenManager.OnAdDismissListener listener) {
        if (!SHOW_ADMOB()) return;
        // Created lazily on the first show, so nothing is built for a pro user or before consent.
        if (appOpenManager == null) appOpenManager = new AppOpenManager(this);
        appOpenManager.showOpenAd(listener);
    }

    public void dismissOpenAd() {
        // Nothing to hide if no ad was ever shown.
        if (appOpenManager != null) appOpenManager.hideAd();
    }
}
