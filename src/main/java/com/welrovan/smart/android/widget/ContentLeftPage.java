/*
 * Hosts the launcher's left page, which switches between a game view and a news feed with a
 * cross-fade and stores the chosen side in app settings under "_pref_left_mode". onCreate must run
 * first. It picks the news layout class from the stored country code, platform level and pro flag,
 * sizes and wires the floating buttons and the banner, then restores the saved mode. Until then
 * gameLayout and mNewsLayout are null. Afterwards onShow and onHide pass visibility on to
 * whichever side is current, and onShow drops back to the game when there is no network. The
 * animating flag blocks mode switches while a fade is running.
 */
package com.welrovan.smart.android.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.LauncherApplication;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.Utilities;
import com.welrovan.smart.android.common.ExtensionKt;
import com.welrovan.smart.android.diy.ThemeHelper;
import com.welrovan.smart.android.diy.Tool;
import com.welrovan.smart.android.news.BaseNewsLayout;
import com.welrovan.smart.android.news.DummyNewsFeed;
import com.welrovan.smart.android.news.FloatingActionButton;
import com.welrovan.smart.android.news.FullNewsActivity;
import com.welrovan.smart.android.news.IOnNewsLayoutListener;
import com.welrovan.smart.android.news.NewsLayout;
import com.welrovan.smart.android.news.NewsListLayout;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.ui.SettingsActivity;
import com.welrovan.smart.android.snakegame.GameColor;
import com.welrovan.smart.android.snakegame.IGameLayout;
import com.welrovan.smart.android.weather.util.GameZopUtils;

import java.util.Locale;

public class ContentLeftPage extends FrameLayout {
    /**
     * Side currently shown; onCreate overwrites it from settings, so this GAME default only holds
     * until onCreate runs.
     */
    private MODE mCurrentMode = MODE.GAME;
    private View gameRoot;
    private ThemesLayout mThemesLayout;
    private IGameLayout gameLayout;
    private FloatingActionButton mFabToNews;
    private BaseNewsLayout mNewsLayout;
    private NestedScrollView scroll;
    /**
     * True from the start of animateShowHide until its end listener fires; both switch handlers
     * check it so a second switch cannot begin in the middle of a fade.
     */
    private volatile boolean animating = false;
    /**
     * Set only in onCreate when the banner is enabled; while it is false, updateContent returns
     * without touching any image.
     */
    private boolean isVisible = false;

    public enum MODE {
        GAME, NEWS
    }

    public ContentLeftPage(@NonNull Context context) {
        this(context, null);
    }

    public ContentLeftPage(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ContentLeftPage(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.layout_game_legacy, this);
    }

    /**
     * In news mode it answers false without consulting gameLayout; in game mode it delegates, so
     * it relies on onCreate having set gameLayout.
     */
    public boolean isGamePlaying() {
        if (mCurrentMode != MODE.GAME) return false;
        return gameLayout.isGamePlaying();
    }

    public boolean handleBackPress() {
        return gameLayout.onBackPressed();
    }

    /**
     * Fades show from 0 to 1 and hide from 1 to 0 together over 500 ms. show becomes visible at
     * once, while hide is set GONE only at the end and its alpha is put back to 1, so it is left
     * opaque for its next fade-in.
     */
    private void animateShowHide(View show, View hide) {
        animating = true;
        show.setVisibility(VISIBLE);
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator animShow = ObjectAnimator.ofFloat(show, View.ALPHA, 0, 1);
        ObjectAnimator animHide = ObjectAnimator.ofFloat(hide, View.ALPHA, 1, 0);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                hide.setAlpha(1.0f);
                hide.setVisibility(GONE);
                animating = false;
            }
        });
        set.setDuration(500);
        set.playTogether(animShow, animHide);
        set.start();
    }

    private boolean showNewsFeed() {
        // With country code IN, compared without case, the feed needs only a network. Any other
        // code, or none stored, also needs Lollipop or newer and no pro install.
        String country = getContext().getSharedPreferences("GameZop", Context.MODE_PRIVATE).getString("countryCode", null);
        if (country != null && country.toUpperCase(Locale.ENGLISH).equals("IN"))
            return Utilities.isNetworkAvailable(getContext());
        else
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !LauncherApplication.isProInstalled && Utilities.isNetworkAvailable(getContext());
    }

    /**
     * When offline, a short no-internet toast is shown instead of opening the page.
     */
    private static void openGameZop(Activity activity, String url) {
        if (!Utilities.isNetworkAvailable(activity)) {
            Toast.makeText(activity, R.string.no_internet, Toast.LENGTH_SHORT).show();
        } else {
            FullNewsActivity.openGameZop(url, activity);
        }
    }

    public void onCreate(Launcher launcher, @NonNull Runnable runnable) {
        FrameLayout container = findViewById(R.id.frame_news_parent);
        String country = launcher.getSharedPreferences("GameZop", Context.MODE_PRIVATE).getString("countryCode", null);
        // Uses the same country and platform rules as showNewsFeed, but without the network check:
        // a list layout for IN, the full news layout on Lollipop or newer without pro, and
        // otherwise a placeholder feed.
        if (country != null && country.toUpperCase(Locale.ENGLISH).equals("IN"))
            mNewsLayout = new NewsListLayout(launcher);
        else
            mNewsLayout = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !LauncherApplication.isProInstalled
                    ? new NewsLayout(launcher) : new DummyNewsFeed(launcher);
        // Clearing the container first keeps a repeated onCreate from stacking a second news
        // layout.
        container.removeAllViews();
        container.addView(mNewsLayout);

        (gameLayout = findViewById(R.id.game_layout)).initView(launcher);

        mThemesLayout = findViewById(R.id.layout_themes);
        scroll = findViewById(R.id.scroll_page);
        gameRoot = findViewById(R.id.game_root);
        int statusHeight = ExtensionKt.getStatusBarHeight(launcher);
        // Top padding equal to the status bar height keeps the feed's content below the status
        // bar.
        mNewsLayout.setPadding(0, statusHeight, 0, 0);

        mFabToNews = findViewById(R.id.fab_to_news);
        //ensure root scrollview can scroll
        findViewById(R.id.left_page_root_container).setMinimumHeight(getResources().getDisplayMetrics().heightPixels);
        //explicitly set the overlay height
        findViewById(R.id.overlay_effecton).setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (launcher.getResources().getDisplayMetrics().heightPixels * 0.80f), Gravity.CENTER_VERTICAL));

        // Gives the game side a spacer of the same status bar height that the feed receives as
        // padding.
        findViewById(R.id.status_view).setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusHeight));

        FrameLayout.LayoutParams params = (LayoutParams) mFabToNews.getLayoutParams();
        // The bottom margin is 64dp when the device has on-screen navigation keys and 16dp
        // otherwise. The same params object is later given to the feed's switch-to-game button so
        // both buttons line up.
        params.bottomMargin = Utilities.hasSoftKeys(launcher.getWindowManager()) ? Tool.dp2px(64, launcher) : Tool.dp2px(16, launcher);
        View gameZopBanner = findViewById(R.id.gamaezop_banner);
        if (LauncherApplication.showGameZop(launcher.getApplicationContext())) {
            findViewById(R.id.im_gamaezop_banner).setOnClickListener(v -> {
                // The URL is the view's tag when that is a String, otherwise the default game URL;
                // an empty URL makes the click do nothing.
                String url = v.getTag() instanceof String ? v.getTag().toString() : GameZopUtils.getAppGameUrl();
                if (!url.isEmpty()) openGameZop(launcher, url);
            });
            mFabToNews.setLayoutParams(params);
            if (showNewsFeed()) {
                mNewsLayout.findViewById(R.id.fab_to_game).setLayoutParams(params);
                ImageView bannerIcon = mNewsLayout.findViewById(R.id.fab_gamezop_banner);
                ViewGroup.MarginLayoutParams bannerParams = (LayoutParams) bannerIcon.getLayoutParams();
                // Places the feed's banner icon 72dp above the switch button: for example 16 + 72
                // = 88dp without navigation keys, or 64 + 72 = 136dp with them.
                bannerParams.bottomMargin = params.bottomMargin + Tool.dp2px(72, launcher);
                bannerIcon.setLayoutParams(bannerParams);
                bannerIcon.setOnClickListener(v -> {
                    String url = v.getTag() instanceof String ? v.getTag().toString() : GameZopUtils.getAppGameUrl();
                    if (!url.isEmpty()) openGameZop(launcher, url);
                });
            }
            gameZopBanner.setVisibility(VISIBLE);
            isVisible = true;
            // With false, this only resets the feed icon to its bundled drawable; remote banner
            // images are loaded later when onShow calls updateContent(true).
            updateContent(false);
        } else {
            gameZopBanner.setVisibility(GONE);
            if (showNewsFeed()) {
                mNewsLayout.findViewById(R.id.fab_gamezop_banner).setVisibility(GONE);
                mNewsLayout.findViewById(R.id.fab_to_game).setLayoutParams(params);
            }
            mFabToNews.setLayoutParams(params);
        }
        // The news button appears only when the feed is currently available.
        mFabToNews.setVisibility(showNewsFeed() ? VISIBLE : GONE);
        mFabToNews.setImageResource(R.drawable.ic_mt_news);
        mFabToNews.setColor(Color.WHITE);
        mFabToNews.setOnClickListener(view -> {
            // Ignored while a fade runs or when news is already showing; with a pro install it
            // returns before changing anything.
            if (mCurrentMode == MODE.GAME && !animating) {
                if (LauncherApplication.isProInstalled) return;
                // The game is hidden while the mode is still GAME, so this call must come before
                // the mode change, or onHide would hide the feed instead.
                onHide(false);
                mCurrentMode = MODE.NEWS;
                AppSettings.get().setInt("_pref_left_mode", mCurrentMode.ordinal());
                animateShowHide(mNewsLayout, gameRoot);
                mNewsLayout.onShow(LauncherApplication.LAUNCHER_SHOW_ADS(), runnable);
                view.setVisibility(GONE);
            }
        });
        mNewsLayout.create(launcher, new IOnNewsLayoutListener() {
            @Override
            public void onSwithToGameClicked() {
                // Mirror of the news button handler: it stores GAME, fades the game back in and
                // runs the full onShow path, which reloads banners and themes.
                if (mCurrentMode == MODE.NEWS && !animating) {
                    mCurrentMode = MODE.GAME;
                    mFabToNews.setVisibility(View.VISIBLE);
                    mNewsLayout.onHide();
                    AppSettings.get().setInt("_pref_left_mode", mCurrentMode.ordinal());
                    animateShowHide(gameRoot, mNewsLayout);
                    onShow(false, runnable);
                }
            }

            @Override
            public boolean isProInstalled() {
                // Also reports true below Lollipop, matching the platform cases where onCreate
                // never creates the full news layout.
                return LauncherApplication.isProInstalled || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
            }

            @Override
            public void onSearchClicked() {
                launcher.onSearchClick(null);
            }


            @Override
            public void onSearchSetting() {
                Utilities.startActivitySafely(launcher, new Intent(launcher, SettingsActivity.class).putExtra(SettingsActivity.EXTRA_ID, R.id.lin_search));
            }

            @Override
            public String adUnitId() {
                return "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
            }
        });

        // A missing setting defaults to NEWS, so a first launch opens the feed when showNewsFeed
        // allows it.
        if (AppSettings.get().getInt("_pref_left_mode", MODE.NEWS.ordinal()) == MODE.GAME.ordinal()) {
            mCurrentMode = MODE.GAME;
        } else
            mCurrentMode = MODE.NEWS;
        // When the feed is unavailable, a saved NEWS mode is overridden to GAME here, but the
        // stored setting stays unchanged.
        if (mCurrentMode == MODE.NEWS && showNewsFeed()) {
            animateShowHide(mNewsLayout, gameRoot);
            shouldShow();
            mFabToNews.setVisibility(GONE);
        } else {
            mCurrentMode = MODE.GAME;
            mFabToNews.setVisibility(showNewsFeed() ? VISIBLE : GONE);
            animateShowHide(gameRoot, mNewsLayout);
            onShow(false, runnable);
        }
        resetColor(launcher);
    }

    private boolean shouldShow() {
        return AppSettings.get().getBool("_left_v225", false);
    }

    /**
     * The null checks let destroy run before onCreate without touching layouts that were never
     * created.
     */
    public void destroy() {
        if (mNewsLayout != null)
            mNewsLayout.destroy();
        if (gameLayout != null)
            gameLayout.destroy();
    }

    /**
     * True only in news mode and only when the news layout reports isTaboola.
     */
    public boolean isFeedVisible() {
        return mCurrentMode == MODE.NEWS && mNewsLayout.isTaboola();
    }

    public MODE getCurrentMode() {
       return mCurrentMode;
    }

    /**
     * With reset true the call does nothing, including not running run.
     */
    public void onShow(boolean reset, @NonNull Runnable run) {
        if (reset) return;
        onShow(run);
    }

    private void onShow(@NonNull Runnable run) {
        if (findViewById(R.id.overlay_effecton).getVisibility() == View.VISIBLE) {
            findViewById(R.id.overlay_effecton).setVisibility(GONE);
            findViewById(R.id.left_fullscreen_content).setVisibility(VISIBLE);
        }
        // Moves from game to news when the stored preference is NEWS, the feed is available and a
        // network is present. It returns early, so run is handed to the news layout and not
        // invoked here.
        if (mCurrentMode == MODE.GAME && showNewsFeed() && AppSettings.get()
                .getInt("_pref_left_mode", MODE.NEWS.ordinal()) == MODE.NEWS.ordinal()
                && Utilities.isNetworkAvailable(getContext())) {
            mCurrentMode = MODE.NEWS;
            animateShowHide(mNewsLayout, gameRoot);
            mNewsLayout.onShow(LauncherApplication.LAUNCHER_SHOW_ADS(), run);
            mFabToNews.setVisibility(View.GONE);
            if (gameLayout != null)
                gameLayout.onHide();
            return;
        }
        if (mCurrentMode == MODE.NEWS) {
            // The first successful news show sets "_left_v225" to true, and that flag is never
            // cleared in this class.
            if (mNewsLayout != null && mNewsLayout.onShow(LauncherApplication.LAUNCHER_SHOW_ADS(), run)) {
                if (!shouldShow())
                    AppSettings.get().setBool("_left_v225", true);
            }
            // With a network the news path ends here, skipping the banner and theme refresh below.
            // Without one, the fade back to the game starts and the rest of the method runs as in
            // game mode.
            if (Utilities.isNetworkAvailable(getContext()))
                return;
            // no network: fall back to the game page
            mCurrentMode = MODE.GAME;
            animateShowHide(gameRoot, mNewsLayout);
        }
        if (gameLayout != null)
            gameLayout.onShow();
        run.run();
        // Reloads the remote banner images, but only once isVisible has been set in onCreate.
        updateContent(true);
        if (mCurrentMode == MODE.GAME)
            mFabToNews.setVisibility(showNewsFeed() ? View.VISIBLE : View.GONE);
        if (mThemesLayout != null)
            mThemesLayout.reload();
    }

    /**
     * With needUpdate true, shows the page banner and loads both remote images with bundled
     * fallbacks. With false, it only resets the feed icon. A feed layout without the icon gives a
     * null banner, which is skipped.
     */
    private void updateContent(boolean needUpdate) {
        if (!isVisible) return;
        ImageView gameZop = findViewById(R.id.im_gamaezop_banner);
        ImageView banner = mNewsLayout.findViewById(R.id.fab_gamezop_banner);
        if (needUpdate) {
            findViewById(R.id.gamaezop_banner).setVisibility(View.VISIBLE);
            loadImage(gameZop, GameZopUtils.loadBanner(gameZop), R.drawable.banner_large);
            if (banner != null)
                loadImage(banner, GameZopUtils.loadIcon(banner), R.drawable.fab_gamezop);
        } else {
            if (banner != null)
                banner.setImageResource(R.drawable.fab_gamezop);
        }
    }

    /**
     * A null urls leaves the view unchanged, and an empty URL shows the default drawable. GIF
     * entries go through Glide's asGif, and the fallback drawable is used when Glide is given a
     * null model. Any exception is swallowed, keeping the previous image.
     */
    private void loadImage(ImageView view, GameZopUtils.Banner urls, @DrawableRes int def) {
        if (urls == null) return;
        try {
            if (urls.getUrl().isEmpty())
                view.setImageResource(def);
            else if (urls.getType() == GameZopUtils.TYPE.GIF) {
                Glide.with(view.getContext()).asGif().load(urls.getUrl())
                        .apply(new RequestOptions().fallback(def))
                        .into(view);
            } else {
                Glide.with(view.getContext()).load(urls.getUrl())
                        .apply(new RequestOptions().fallback(def))
                        .into(view);
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * With reset false, it first restores the full-screen content if the overlay is up, then hides
     * the current side.
     */
    public void onHide(boolean reset) {
        if (reset) return;
        if (findViewById(R.id.overlay_effecton).getVisibility() == View.VISIBLE) {
            findViewById(R.id.overlay_effecton).setVisibility(GONE);
            findViewById(R.id.left_fullscreen_content).setVisibility(VISIBLE);
        }
        onHide();
    }

    /**
     * The overlay and the full-screen content are always set to opposite visibility; requestLayout
     * makes the restored content measure again.
     */
    public void updateEffectView(boolean show){
        findViewById(R.id.overlay_effecton).setVisibility(show ? View.VISIBLE:View.GONE);
        findViewById(R.id.left_fullscreen_content).setVisibility(show ? View.GONE:View.VISIBLE);
        findViewById(R.id.left_fullscreen_content).requestLayout();
    }

    /**
     * Hides only the current side; in news mode it needs mNewsLayout, which exists only after
     * onCreate.
     */
    public void onHide() {
        if (mCurrentMode == MODE.NEWS) {
            mNewsLayout.onHide();
        } else {
            if (gameLayout != null) {
                gameLayout.onHide();
            }
        }
    }

    /**
     * Applies the current theme's game colors; it does nothing if gameLayout is not yet set.
     */
    public void resetColor(Launcher launcher) {
        if (gameLayout != null) {
            GameColor color = ThemeHelper.get().getTheme().getGameColor();
            gameLayout.resetColor(launcher, color);
        }
    }

    /**
     * Only the game side is resumed; news mode does nothing here.
     */
    public void onResume() {
        if (mCurrentMode == MODE.NEWS) {
        } else {
            if (gameLayout != null)
                gameLayout.onResume();
        }
    }

    /**
     * Scrolls the game page back to the top only in game mode; the feed's scroll position is left
     * alone.
     */
    public void resetScroll() {
        if (mCurrentMode == MODE.NEWS) {

        } else {
            if (scroll != null)
                scroll.scrollTo(0, 0);
        }
    }
}
