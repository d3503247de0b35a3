/*
 * Hosts a snake game board and its controls. It wires the four direction buttons and the pause and
 * restart buttons to the GameView, and shows the game's score and best score as text.
 * onFinishInflate sets up the controls and a state listener, and initView must then receive the
 * host Activity, because the listener uses the scroll page and news button that initView finds.
 * The listener drives the rest: INIT may prepare an interstitial ad and locks page scrolling, a
 * stop unlocks scrolling and counts toward showing an ad, and resuming locks scrolling again and
 * reloads an ad if none is held.
 */
package com.welrovan.smart.android.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.appnext.ads.interstitial.Interstitial;
import com.welrovan.smart.android.LauncherApplication;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.Utilities;
import com.welrovan.smart.android.common.ExtensionKt;
import com.welrovan.smart.android.diy.ThemeHelper;
import com.welrovan.smart.android.diy.Tool;
import com.welrovan.smart.android.news.FloatingActionButton;
import com.welrovan.smart.android.news.FullNewsActivity;
import com.welrovan.smart.android.snakegame.GameColor;
import com.welrovan.smart.android.snakegame.GameView;
import com.welrovan.smart.android.snakegame.IGameLayout;
import com.welrovan.smart.android.snakegame.STATE;
import com.welrovan.smart.android.ui.GameScrollView;
import com.welrovan.smart.android.weather.util.GameZopUtils;

public class SnakeGameLayout extends LinearLayout implements IGameLayout {

  protected static final String TAG = "GAMELAYOUT";

  private GameView mGameView;
  private TextView mTvScore, mTvBest;
  private ImageView image_controller;
  private FloatingActionButton mFabToNews;
  private Interstitial interstitial;
  static int adCounter = 0;
  private GameScrollView scrollView;
  /**
   * Counts pauses and game overs seen while online since the last ad was displayed, and is reset
   * to zero only when show reports success.
   */
  private int adCount = 0;

  public SnakeGameLayout(Context context) {
    super(context);
    init();
  }

  public SnakeGameLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public SnakeGameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  @Override
  public void destroy() {
    // Releases the interstitial if one was built; before that this does nothing.
    if(interstitial != null) interstitial.destroy();
  }

  @Override
  public void onResume() {
    // Before inflation finishes, mGameView is null and the play-more button is left untouched.
    if (mGameView != null) {
      boolean show = false;
      Context context = getContext().getApplicationContext();
      // The play-more button appears only when a network is available and the application allows
      // it; otherwise GONE also removes its space from the layout.
      if (Utilities.isNetworkAvailable(context) && LauncherApplication.showGameZop(context)) {
        show = true;
      }
      findViewById(R.id.btn_play_more).setVisibility(show ? View.VISIBLE : View.GONE);
    }
  }

  @Override
  public void resetColor(Activity context, GameColor gameColor) {
    // A null palette leaves every color as it was.
    if (gameColor == null) return;
    // Each Activity view is null-checked because the host may not contain it, and any exception is
    // swallowed, so colors applied before the failure stay in place.
    try {
      if (image_controller != null) {
        // SRC_ATOP tints only the non-transparent pixels of the controller image.
        image_controller.setColorFilter(gameColor.colorController, PorterDuff.Mode.SRC_ATOP);
      }
      View statusView = context.findViewById(R.id.status_view);
      if (statusView != null) {
        statusView.setBackgroundColor(gameColor.colorStatusBar);
      }
      View gameParent = findViewById(R.id.game_parent);
      if (gameParent != null) {
        // The game background, theme tag and floating button all reuse the status bar color, so
        // they match it.
        gameParent.setBackgroundColor(gameColor.colorStatusBar);
      }
      if (mGameView != null) mGameView.setGameColor(gameColor);
      View theme_tag = context.findViewById(R.id.theme_tag);
      if (theme_tag != null) theme_tag.setBackgroundColor(gameColor.colorStatusBar);

      FloatingActionButton fab = context.findViewById(R.id.fab_to_game);
      if (fab != null) {
        fab.setColor(gameColor.colorStatusBar);
      }
    } catch (Exception ignore) {
    }
  }

  @Override
  public void initView(Activity context) {
    // These views come from the Activity, not this layout, and the state listener uses them later.
    scrollView = context.findViewById(R.id.scroll_page);
    image_controller = findViewById(R.id.image_controller);
    mFabToNews = context.findViewById(R.id.fab_to_news);

    View guideView = findViewById(R.id.game_contol_layout);
    if (guideView != null) {
      // The control area is 215dp plus the navigation bar height, and the bar height is added
      // again as bottom padding so the buttons sit above it; for example, if dp2px gives 430 and
      // the bar is 96px, the height is 526 with 96 of padding.
      guideView.setLayoutParams(new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          Tool.dp2px(215,getContext()) + Tool.getNavigationHeight(context)));
      guideView.setPadding(0, 0, 0, Tool.getNavigationHeight(context));
    }

    View statusView = context.findViewById(R.id.status_view);
    if (statusView != null) {
      // Sizes the status_view placeholder to the system status bar height so its color fills that
      // strip.
      statusView.setLayoutParams(new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          ExtensionKt.getStatusBarHeight(context)));
    }
    resetColor(context, ThemeHelper.get().getTheme().getGameColor());
    View button_more = findViewById(R.id.btn_play_more);
    if (button_more != null) {
      button_more.setOnClickListener(v -> {
        // The network is checked again on click because it may have dropped since onResume; if it
        // is down, the button removes itself and a toast explains why.
        if (Utilities.isNetworkAvailable(context)) {
          FullNewsActivity.openGameZop(GameZopUtils.getOptimalGameUrl(context), context);
        } else {
          v.setVisibility(GONE);
          Toast.makeText(context, R.string.no_internet, Toast.LENGTH_SHORT).show();
        }
      });
    }
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    // None of these lookups is null-checked, so the inflated layout must contain every one of
    // these ids.
    mGameView = findViewById(R.id.game_view);
    FrameLayout mFrameLayout = findViewById(R.id.game_parent);
    // Each button calls the GameView method named for the matching swipe, so the left button calls
    // right2left.
    findViewById(R.id.left).setOnClickListener(
        v -> mGameView.right2left(v));
    findViewById(R.id.right).setOnClickListener(v -> mGameView.left2right(v));
    findViewById(R.id.up).setOnClickListener(v -> mGameView.bottom2top(v));
    findViewById(R.id.bottom).setOnClickListener(v -> mGameView.top2bottom(v));
    // The frame and the game view both take the size the GameView reports, so the parent fits the
    // board exactly.
    mFrameLayout.setLayoutParams(
        new LinearLayout.LayoutParams(mGameView.getmyWidth(), mGameView.getmyHeight()));
    mGameView.setLayoutParams(
        new FrameLayout.LayoutParams(mGameView.getmyWidth(), mGameView.getmyHeight()));
    ImageButton mBtnPause = findViewById(R.id.btn_pause);
    mBtnPause.setOnClickListener(view -> mGameView.onPlayButton());
    View mBtnRestart = findViewById(R.id.btn_restart);
    mBtnRestart.setOnClickListener(view -> mGameView.restart());

    mTvScore = findViewById(R.id.tv_score);
    mTvBest = findViewById(R.id.tv_best_score);
    setFocusable(true);

    mGameView.setIScoreUpdateListener(new GameView.IScoreUpdateListener() {
      @Override
      public void onScoreUpdate(long score) {
        mTvScore.setText("" + score);
      }

      @Override
      public void onBestScoreUpdate(long score, boolean isBestScore) {
        mTvBest.setText("" + score);
      }

      @Override
      public void onStateChange(STATE state) {
        // On INIT, page scrolling is turned off and the page is scrolled to its bottom; post
        // delays this until after layout, when getBottom is final.
        if (state == STATE.INIT) {
          create();
          if (scrollView != null) {
            scrollView.setScrolling(false);
            scrollView.post(new Runnable() {
              @Override
              public void run() {
                scrollView.scrollTo(0, scrollView.getBottom());
              }
            });
          }
        } else if (!mGameView.isRunningOrStarting()) {
          // Any state in which the game is neither running nor starting counts as stopped.
          mFabToNews.show();
          if (scrollView != null) scrollView.setScrolling(true);
          mBtnPause.setImageResource(R.drawable.icon_game_play);
          // try to show an interstitial on every third pause or game over
          if (Utilities.isNetworkAvailable(getContext()) && (state == STATE.PAUSED
              || state == STATE.OVER)) {
            adCount++;
            // For example, a third pause brings adCount to 3 and calls show; if no ad is loaded,
            // adCount stays above 3 and every later stop tries again.
            if (adCount >= 3) {
              if (show((Activity) getContext())) {
                adCount = 0;
              }
            }
          }
        } else {
          if (scrollView != null) scrollView.setScrolling(false);
          mFabToNews.hide();
          mBtnPause.setImageResource(R.drawable.icon_game_pause);
          // When the application disables ads, the pause icon has already been updated but no ad
          // is loaded.
          if (!LauncherApplication.LAUNCHER_SHOW_ADS()) return;
          // Only reloads an ad object that already exists and holds no ad; create or onShow must
          // have built it.
          if (interstitial != null && !interstitial.isAdLoaded()) {
            load((Activity) getContext());
          }
        }
      }
    });
  }

  @Override
  public void onShow() {
    if (mGameView != null) {
      // Reuses onResume to refresh the play-more button, then copies the current scores from the
      // game.
      onResume();
      mFabToNews.show();
      mTvBest.setText("" + mGameView.getHightscore());
      mTvScore.setText("" + mGameView.getscore());

      if (!LauncherApplication.LAUNCHER_SHOW_ADS()) return;
      // Ad objects are built only on Android 5.0 (API 21) and later.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        if (interstitial == null) {
          interstitial = new Interstitial(getContext(), "YOUR_APPNEXT_PLACEMENT_ID");
        }
        if (!interstitial.isAdLoaded()) {
          interstitial.loadAd();
        }
      }
    }
  }

  private void init() {

  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
  }

  @Override
  public void onHide() {
    if (mGameView != null) mGameView.onHide();
  }

  @Override
  public boolean isGamePlaying() {
    // Needs mGameView, which onFinishInflate sets.
    return mGameView.isRunningOrStarting();
  }

  @Override
  public boolean onBackPressed() {
    // Consumes back only when it pauses a running or starting game; otherwise it returns false so
    // the caller handles back.
    if (mGameView.isRunningOrStarting()) {
      mGameView.pause();
      return true;
    }
    return false;
  }

  private void create() {
    // This gate uses a different application flag from show and load.
    if (!LauncherApplication.SHOW_ADMOB()) return;
    Activity activity = (Activity) getContext();
    // A finishing Activity gets no ad.
    if (activity == null || activity.isFinishing()) return;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      if (interstitial == null) {
        interstitial = new Interstitial(activity, "YOUR_APPNEXT_PLACEMENT_ID");
        // Closing an ad starts loading the next one, so one may be ready at the next stop.
        interstitial.setOnAdClosedCallback(() -> {
          interstitial.loadAd();
        });
        interstitial.setOrientation("portrait");
        interstitial.setBackButtonCanClose(true);
        interstitial.loadAd();
      }
    }
  }

  private boolean show(Activity activity) {
    // Returns true only when an ad that was already loaded is shown, which is what lets the caller
    // reset its counter.
    if (!LauncherApplication.LAUNCHER_SHOW_ADS()) return false;
    adCounter++;
    if (interstitial != null && interstitial.isAdLoaded()) {
      interstitial.showAd();
      return true;
    } else {
      Log.i(TAG, "Unable to show interstitial ad content, InterstitialAd instance is null.");
      return false;
    }
  }

  private void load(Activity activity) {
    if (!LauncherApplication.LAUNCHER_SHOW_ADS()) return;
    // Does nothing while an ad is already loaded or before one has been built.
    if (interstitial != null && !interstitial.isAdLoaded()) {
      interstitial.loadAd();
    }
  }

}
