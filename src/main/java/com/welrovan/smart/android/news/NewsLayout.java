package com.welrovan.smart.android.news;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.core.widget.NestedScrollView;
import androidx.webkit.WebViewCompat;

import com.welrovan.smart.android.news.api.MobiTechInterface;
import com.welrovan.smart.android.weather.common.WeatherApi;
import com.taboola.android.TBLClassicPage;
import com.taboola.android.TBLClassicUnit;
import com.taboola.android.TBLPublisherInfo;
import com.taboola.android.Taboola;
import com.taboola.android.listeners.TBLClassicListener;
import com.taboola.android.utils.TBLSdkDetailsHelper;

import java.util.HashMap;
import java.util.Map;

import me.crosswall.lib.coverflow.core.Utils;

/**
 * Hosts the Taboola feed plus the trending list, and reloads the feed at most once per 15 minutes
 * of successful loads.
 */
public class NewsLayout extends BaseNewsLayout {

    private ViewGroup frameRootLayout;
    private FloatingActionButton btnFab;
    private FloatingActionImage imgBanner;
    private TrendingLayout mTrendingLayout;
    private TBLClassicUnit mTaboolaWidget;
    private boolean feedLoaded = false;
    private NestedScrollView mScrollView;
    private boolean showAd;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private long lastOpenTime = 0;

    public static void initTaboola(){
        Taboola.init(new TBLPublisherInfo("YOUR_TABOOLA_PUBLISHER_ID"));
    }

    public NewsLayout(Context context) {
        this(context, null);
    }

    public NewsLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NewsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.layout_news_tlb, this);
    }

    /**
     * Checks both that a WebView provider package exists and that a WebView can be built; any
     * failure counts as absent.
     */
    private static boolean hasWebview(Activity context) {
        PackageInfo webViewPackage;
        try {
            webViewPackage = WebViewCompat.getCurrentWebViewPackage(context.getApplicationContext());
            if (webViewPackage != null) {
                // Throws if the WebView provider cannot actually be loaded
                new WebView(context.getApplicationContext());
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Builds the unit only once while a WebView is usable; otherwise tears down any existing unit
     * and hides the container.
     */
    private void inflateTaboola(Activity ac){
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && hasWebview(ac)) {
                if (mTaboolaWidget == null) {
                    frameRootLayout.removeAllViews();
                    setupTaboola(ac);
                }
            } else {
                if (mTaboolaWidget != null) {
                    mTaboolaWidget.onDestroy();
                }
                frameRootLayout.removeAllViews();
                frameRootLayout.setVisibility(GONE);
                mTaboolaWidget = null;
            }
        }catch (Exception e){
            // On any failure the container is cleared and hidden, so onShow sees no loaded feed.
            feedLoaded = false;
            frameRootLayout.removeAllViews();
            frameRootLayout.setVisibility(GONE);
        }
    }

    @Override
    public void create(final Activity ac, final IOnNewsLayoutListener listener) {
        frameRootLayout = findViewById(R.id.frame_in_taboola);
        mScrollView = findViewById(R.id.scroll_news);
        btnFab = findViewById(R.id.fab_to_game);
        imgBanner= findViewById(R.id.fab_gamezop_banner);
        btnFab.setImageResource(R.drawable.ic_mt_game);
        mTrendingLayout=findViewById(R.id.trending);
        mTrendingLayout.create(ac,showAd);
        btnFab.setOnClickListener(v -> listener.onSwithToGameClicked());
        findViewById(R.id.mt_searchbar).setOnClickListener(v -> listener.onSearchClicked());

        // Scrolling past 75dp hides the game button and banner; scrolling back above shows them
        // again.
        int threashold=Utils.dpToPx(ac.getResources(), 75);
        mScrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            if(scrollY>threashold){
                btnFab.hide(true);
                imgBanner.hide(true);
            }else {
                btnFab.show(true);
                imgBanner.show(true);
            }
        });

        // Assigned after mTrendingLayout.create, so the trending list is created with the previous showAd
        // value, false on first use; onShow later passes the real value through update.
        showAd=!listener.isProInstalled();
    }

    /**
     * Replays onShow with the current showAd field, which may have changed since posting.
     */
    private class DelayedRunnable implements Runnable{
        private final Runnable callback;
        DelayedRunnable(Runnable runnable){
            callback=runnable;
        }

        @Override
        public void run() {
            onShow(showAd, callback);
        }
    }

    private void setupTaboola(final Activity ac){
        if(frameRootLayout == null)
            return;
        // Reset so a freshly built unit is not treated as loaded until onResize reports a real
        // height, and so the next onShow fetches its content whenever the last load was.
        feedLoaded = false;
        lastOpenTime = 0;

        final TBLClassicListener classicListener = new TBLClassicListener() {

            /**
             * Callback triggered when a placement holding a Thumbnails is clicked
             * @param placementName The placement name
             * @param itemId String that represents the item unique Id
             * @param clickUrl The thumbnails click url
             * @param isOrganic Boolean that indicates whether the clicked thumbnail is a Sponsored/Recommended item or not
             * @param customData String that represents the item custom data
             */
            @Override
            public boolean onItemClick(String placementName, String itemId, String clickUrl,
                                       boolean isOrganic, String customData) {
                // Sponsored items: returning true lets the SDK handle the click
                if(!isOrganic) return true;
                // Organic items are opened in our own activity
                if (ac != null && !ac.isDestroyed() && !ac.isFinishing()) {
                    FullNewsActivity.openTaboola(ac, clickUrl);
                }
                return false;
            }

            @Override
            public void onUpdateContentCompleted() {
                super.onUpdateContentCompleted();
                // Records the load time so shouldReload waits 15 minutes before fetching again.
                lastOpenTime = System.currentTimeMillis();
            }
            @Override
            public void onAdReceiveSuccess() {
                super.onAdReceiveSuccess();
                lastOpenTime = System.currentTimeMillis();
            }
            /**
             * Called when the unit fail to fetch the ads, server error or internet connection error
             *
             * @param error - a string describing the error
             */
            @Override
            public void onAdReceiveFail(String error) {
                super.onAdReceiveFail(error);
                // Zero makes shouldReload true on the next onShow, forcing a retry after a
                // failure.
                lastOpenTime = 0;
            }

            @Override
            public void onEvent(int action, String msg) {
                super.onEvent(action, msg);
            }

            /**
             * Called to notify that Viewport is on the first Taboola widget
             */
            @Override
            public void onTaboolaWidgetOnTop() {
                super.onTaboolaWidgetOnTop();
            }
            /**
             * Called when the widget resized
             *
             * @param height - height of widget
             */
            @Override
            public void onResize(int height) {
                super.onResize(height);
                // Heights of 100 or less count as an empty or failed feed; this flag gates both
                // reuse in onShow and isTaboola.
                if (height > 100) {
                    feedLoaded = true;
                } else {
                    feedLoaded = false;
                }
            }
        };

        final TBLClassicPage classicPage = Taboola.getClassicPage("https://play.google.com/store/apps/details?id=com.welrovan.smart.android", "category");
        classicPage.setTargetType("mix");

                /*
                    Build the Taboola Widget {@link TBLClassicUnit}
                    Attach an implementation of the {@link TBLClassicListener} to fetch Event callbacks from the unit
                 */
        mTaboolaWidget = classicPage.build(ac, "App Below Main Column Thumbnails", "thumbnails-a", 3, classicListener);

        /*
            now that we have TaboolaWidget built we can set it into the desired container using a FrameLayout param
         */

        frameRootLayout.setVisibility(View.VISIBLE);
        frameRootLayout.removeAllViews();
        // The unit is given twice the display height, a fixed size since auto resize is switched
        // off below.
        final int height=TBLSdkDetailsHelper.getDisplayHeight(ac)*2;
        final FrameLayout.LayoutParams flParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        frameRootLayout.addView(mTaboolaWidget, flParams);

        // For specific unit level progress bar color
        mTaboolaWidget.setProgressBarEnabled(true);
        mTaboolaWidget.setProgressBarDuration(1);
        mTaboolaWidget.setProgressBarColor(0xffde454e);

        // For auto resize of widget height(to remove whitespace below the unit items)
        mTaboolaWidget.setAutoResizeHeight(false);

        // Allowing unit load events to intervene in the Unit scroll
        mTaboolaWidget.setInterceptScroll(true);

        mTaboolaWidget.setScrollEnabled(true);

        Map<String, String> pageExtraProperties = new HashMap<>();
        pageExtraProperties.put("useOnlineTemplate", "true");
        mTaboolaWidget.setUnitExtraProperties(pageExtraProperties);

        // Kept hidden until onShow fetches content
        frameRootLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onShowDelayed(Runnable callbackOnDone) {
        // Only the latest request survives; earlier pending delayed shows are dropped.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new DelayedRunnable(callbackOnDone),5000);
    }

    private boolean shouldReload() {
        // True once 15 minutes have passed since the last load; with lastOpenTime at 0 it is
        // always true.
        return System.currentTimeMillis()-lastOpenTime>=15*60*1000;
    }

    @Override
    public boolean onShow(boolean showAd,Runnable callbackOnDone){
        this.showAd=showAd;
        // Cancels any pending delayed show so it cannot run a second time after this call.
        mHandler.removeCallbacksAndMessages(null);
        // Taboola needs an Activity; with any other context nothing is shown and callbackOnDone is
        // not run.
        if(!(getContext() instanceof Activity))
            return false;
        Activity ac=(Activity)getContext();
        inflateTaboola(ac);
        if (mTrendingLayout != null) {
            mTrendingLayout.update(showAd);
        }
        if(mTaboolaWidget!=null) {
            if (WeatherApi.INSTANCE.isNetworkAvailable(ac)) {
                // An already loaded visible feed is only refreshed via updateContent; otherwise a
                // full fetchContent is used.
                if(frameRootLayout.getVisibility()==VISIBLE && feedLoaded) {
                    if(shouldReload()){
                        mTaboolaWidget.updateContent();
                        lastOpenTime = System.currentTimeMillis();
                    }
                    callbackOnDone.run();
                } else {

                    frameRootLayout.setVisibility(View.VISIBLE);
                    if(shouldReload()) {
                        mTaboolaWidget.fetchContent();
                        lastOpenTime = System.currentTimeMillis();
                    }
                    callbackOnDone.run();
                }
                if(mScrollView!=null){
                    mScrollView.smoothScrollTo(0,0);
                }
                return true;
            }else {
                // Without network the unit is destroyed, so the next online onShow builds a new
                // one through inflateTaboola.
                feedLoaded = false;
                mTaboolaWidget.onDestroy();
                mTaboolaWidget = null;
                frameRootLayout.removeAllViews();
                frameRootLayout.setVisibility(GONE);
                callbackOnDone.run();
                return false;
            }
        } else if (frameRootLayout.getVisibility() == VISIBLE) {
            return true;
        }
        return false;
    }
    @Override
    public void destroy() {
        // Drops pending delayed shows so none can rebuild the unit after destroy.
        mHandler.removeCallbacksAndMessages(null);
        if(mTaboolaWidget!=null) {
            mTaboolaWidget.onDestroy();
            mTaboolaWidget = null;
        }
    }

    @Override
    public boolean isTaboola() {
        // Reports a usable feed only while online and after onResize saw a height over 100.
        return MobiTechInterface.isNetworkAvailable(getContext()) && feedLoaded;
    }


    @Override
    public void onHide() {

    }
}
