package com.welrovan.smart.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovan.smart.android.booster.DigitalClockView;
import com.welrovan.smart.android.core.utils.ThemeUtils;
import com.welrovan.smart.android.diy.Tool;
import com.welrovan.smart.android.diy.themepack.ThemePack;
import com.welrovan.smart.android.search.utils.TagsHandler;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.ThemeSettings;
import com.welrovan.smart.android.weather.WeatherLayout;

import java.util.Calendar;
import java.util.List;

/**
 * A 1x1, non-resizable home-screen widget with a clock, weather and three image layers from the
 * theme pack. It refreshes on every ACTION_TIME_TICK and plays a bounce and a shake when its
 * screen is shown.
 */
public class ClockWidget implements CustomAppWidget {
    private boolean registered = false;
    /**
     * Static: each constructor replaces it with a receiver bound to the newest widget, and
     * registering and unregistering both use whichever instance is current.
     */
    private static BroadcastReceiver rec;
    private long mScreenId;
    private Launcher mLauncher;
    private DigitalClockView clockView;
    private WeatherLayout mWeatherView;
    private AnimatorSet clockAnimator;
    private AnimatorSet animLayer1;
    private AnimatorSet animLayer2;
    private AnimatorSet animLayer3;
    private int bounceCount = 0;
    int shakeCount = 0;

    ClockWidget() {
        rec = new TimeReceiver(this);
    }

    @Override
    public String getLabel() {
        return "Clear Launcher Widget";
    }

    @Override
    public int getPreviewImage() {
        return R.drawable.ic_launcher_home;
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_launcher_application;
    }

    @Override
    public int getWidgetLayout() {
        return R.layout.app_widget_layout;
    }

    @Override
    public int getMinSpanX() {
        return 1;
    }

    @Override
    public int getMinSpanY() {
        return 1;
    }

    @Override
    public int getResizeMode() {
        return AppWidgetProviderInfo.RESIZE_NONE;
    }

    @Override
    public int getSpanX() {
        return 1;
    }

    @Override
    public int getSpanY() {
        return 1;
    }

    /**
     * Refreshes the views, checks for a date change and registers the tick receiver once. The flag
     * is set only after registration returns, so a throw leaves it false and the next call tries
     * again. Exceptions are swallowed.
     */
    public void onResume() {

        try {
            updateTime();

            onReset(mLauncher);

            if (mWeatherView != null) {
                mWeatherView.onResume();
            }
            if (!registered) {
                // ACTION_TIME_TICK, sent once a minute, reaches only receivers registered at run
                // time, so it cannot be declared in the manifest.
                final IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
                ThemeUtils.registerReceiver(mLauncher.getApplicationContext(), rec, filter, true);
                registered = true;
            }
        } catch (Exception e) {
        }
    }
    /**
     * Keeps the day of the month in the "_calendar" preferences and sends DATE_CHANGED when it
     * differs: stored 14 with today 15 sends it and stores 15. Only the day number is compared, so
     * the 15th of one month followed by the 15th of the next, with no call in between, counts as
     * no change.
     */
    public static void onReset(Launcher launcher) {
        
        try {
            SharedPreferences pref = launcher.getSharedPreferences("_calendar", Context.MODE_PRIVATE);
            int now = Calendar.getInstance().get(Calendar.DATE);
            int savedDate = pref.getInt("_date", 0);
            if (savedDate != now) {
                // 0 means nothing is stored yet, since Calendar.DATE starts at 1; the first run
                // only stores the day.
                if (savedDate != 0)
                    launcher.getApplicationContext().sendBroadcast(new Intent("com.welrovan.smart.android.action.DATE_CHANGED").setPackage(launcher.getPackageName()));
                pref.edit().putInt("_date", now).apply();
            }
        } catch (Exception e) {
        }
    }

    public void unRegister() {
        try {
            if (registered) {
                mLauncher.getApplicationContext().unregisterReceiver(rec);
            }
            registered = false;
        } catch (Exception e) {
        }
    }

    public void updateScreenId(long screenId) {
        mScreenId = screenId;
    }

    /**
     * Binds the views from hostView. mLauncher and mScreenId must be set here before onResume
     * runs, because the tick receiver and onShow use them.
     */
    public void init(Launcher launcher, AppWidgetHostView hostView, long screenId) {
        this.mLauncher = launcher;
        this.mScreenId = screenId;
        clockView = hostView.findViewById(R.id.digitalClockView);
        mWeatherView = hostView.findViewById(R.id.weatherView);

        TextView am_clock_view = hostView.findViewById(R.id.am_view);
        TextView date_view = hostView.findViewById(R.id.date_view);

        date_view.setTextColor(ThemeSettings.get().getClockDateColor());
        am_clock_view.setTextColor(ThemeSettings.get().getClockTimeAmColor());

        ThemePack pack = mLauncher.getCurrentThemePack();

        Typeface widget_date = pack.getWidgetDateTypeface();
        if (widget_date != null) {
            date_view.setTypeface(widget_date);
            am_clock_view.setTypeface(widget_date);
        }

        ImageView layer1 = hostView.findViewById(R.id.layer1);
        ImageView layer2 = hostView.findViewById(R.id.layer2);
        ImageView layer3 = hostView.findViewById(R.id.layer3);

        List<Bitmap> list = pack.getWidgetLayer();
        // Layers are set only when the pack returns exactly three bitmaps, and a null bitmap
        // leaves that layer's image unchanged.
        if (list.size() == 3) {

            Bitmap b_1 = list.get(0);
            Bitmap b_2 = list.get(1);
            Bitmap b_3 = list.get(2);

            if (b_1 != null) {

                // Mirrored in right-to-left layouts so the art follows the layout direction.
                layer1.setImageBitmap(mLauncher.isRtl() ? Utilities.mirror(b_1) : b_1);
            }
            if (b_2 != null) {

                layer2.setImageBitmap(mLauncher.isRtl() ? Utilities.mirror(b_2) : b_2);
            }
            if (b_3 != null) {

                layer3.setImageBitmap(mLauncher.isRtl() ? Utilities.mirror(b_3) : b_3);
            }
        }

        launcher.mWorkspace.setWidgetContentCallbacks(new Workspace.WidgetContentCallbacks() {
            @Override
            public void onShow(int screen) {
                // Plays only on this widget's own screen and only when widget animation is
                // enabled. Each set is cancelled first so a running round stops and its counter
                // resets before the restart.
                if (screen == mScreenId && AppSettings.get().isAnimateWidget()) {
                    clockAnimator.cancel();
                    clockAnimator.start();
                    animLayer1.cancel();
                    animLayer1.start();
                    animLayer2.cancel();
                    animLayer2.start();
                    animLayer3.cancel();
                    animLayer3.start();
                }
            }

            @Override
            public void onScrollProgressChanged(int screen, float progress) {
            }
        });

        // The first refresh and the receiver registration happen here, once the fields above are
        // set.
        onResume();

        // Base distance for all moves. If it is 15 px, layer1 shakes 15 px, layer2 22 px (22.5
        // truncated), layer3 45 px twice, and the clock bounces 30 px.
        float maxTranslateDistanceX = Tool.dp2px(5, launcher);

        animLayer1 = getShakeAnim(layer1, 1, (int) (1 * maxTranslateDistanceX));
        animLayer2 = getShakeAnim(layer2, 1, (int) (1.5f * maxTranslateDistanceX));
        animLayer3 = getShakeAnim(layer3, 2, (int) (3 * maxTranslateDistanceX));

        // layer3 starts at once, layer2 after 200 ms and layer1 after 400 ms.
        animLayer2.setStartDelay(200);
        animLayer1.setStartDelay(400);

        clockAnimator = new AnimatorSet();
        clockAnimator.playTogether(initBounce(hostView.findViewById(R.id.layout_clock), (int) (2 * maxTranslateDistanceX)), animLayer1);

        clockView.setOnClickListener(v -> {
            Intent intent = TagsHandler.getClockIntent(mLauncher);
            if (intent != null) {
                Utilities.startActivitySafely(mLauncher, intent);
            }
        });

    }

    /**
     * One try covers all three steps: if the clock update throws, booster and weather are skipped
     * for this tick.
     */
    private void updateTime() {
        try {
            clockView.setCurrentTime(false);
            mLauncher.updateBooster();
            mWeatherView.load();
        } catch (Exception e) {
        }
    }

    /**
     * Four steps: down d, up to -d, down d, back to 0. setDuration and setInterpolator on the set
     * apply to each step, so one round takes 4 × 100 = 400 ms.
     */
    private AnimatorSet initBounce(final View v, int translateDistanceY) {
        final AnimatorSet outerBounceAnimatorSet = new AnimatorSet();
        outerBounceAnimatorSet.playSequentially(
                ObjectAnimator.ofFloat(v, View.TRANSLATION_Y, translateDistanceY),
                ObjectAnimator.ofFloat(v, View.TRANSLATION_Y, -translateDistanceY),
                ObjectAnimator.ofFloat(v, View.TRANSLATION_Y, translateDistanceY),
                ObjectAnimator.ofFloat(v, View.TRANSLATION_Y, 0)
        );
        outerBounceAnimatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        outerBounceAnimatorSet.setDuration(100);
        outerBounceAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Counts rounds: after the first it restarts, and after the second it resets to 0
                // and stops, so the bounce plays twice.
                bounceCount++;
                if (bounceCount == 2) {
                    bounceCount = 0;
                } else {
                    outerBounceAnimatorSet.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                // onAnimationEnd follows: it counts this as the last bounce and resets the count.
                bounceCount = 1;
            }

        });
        return outerBounceAnimatorSet;
    }

    /**
     * The view's tag holds the shake count and replaces any other tag. It must stay an Integer,
     * because onAnimationEnd casts it.
     */
    private AnimatorSet getShakeAnim(final View v, final int numOfShakes, int maxTransDistance) {
        v.setTag(0);
        // Per-step time is 800 / numOfShakes / 2. One shake gives 400 ms per step (4 steps, 1600
        // ms); two shakes give 200 ms per step over two rounds, also 1600 ms. Integer division
        // reaches 0 above 400 shakes, hence the floor of 1 ms.
        long duration = 800 / numOfShakes;
        duration /= 2;
        duration = duration == 0 ? 1 : duration;
        final AnimatorSet outerShakeAnimatorSet = new AnimatorSet();
        // maxTransDistance / 2 is integer division: 45 gives the steps 22, -45, 22, 0.
        outerShakeAnimatorSet.playSequentially(
                ObjectAnimator.ofFloat(v, View.TRANSLATION_X, maxTransDistance / 2),
                ObjectAnimator.ofFloat(v, View.TRANSLATION_X, -maxTransDistance),
                ObjectAnimator.ofFloat(v, View.TRANSLATION_X, maxTransDistance / 2),
                ObjectAnimator.ofFloat(v, View.TRANSLATION_X, 0)
        );
        outerShakeAnimatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        outerShakeAnimatorSet.setDuration(duration);
        outerShakeAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Once count reaches numOfShakes, the tag goes back to 0 for the next start.
                int count = (int) v.getTag();
                count++;
                if (count == numOfShakes) {
                    v.setTag(0);
                } else {
                    v.setTag(count);
                    outerShakeAnimatorSet.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                // onAnimationEnd follows: it counts this as the last shake and resets the count.
                v.setTag(numOfShakes - 1);
                v.clearAnimation();
            }

        });
        return outerShakeAnimatorSet;
    }

    /**
     * A static nested class, so it holds only the widget passed in. Each tick refreshes that
     * widget, and exceptions are dropped.
     */
    private static class TimeReceiver extends BroadcastReceiver {
        ClockWidget widget;

        TimeReceiver(ClockWidget widget) {
            this.widget = widget;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                widget.updateTime();
            } catch (Exception e) {
            }
        }
    }
}
