/*
 * Runs the home screen activity. It builds the workspace pages, the app grid, the Themes, Settings
 * and booster shortcuts, and the clock widget. It wires them to a LauncherModel that loads the
 * launchable apps and calls back bindAllApplications with a sorted list. onCreate registers the
 * package, theme and date receivers and the notification listener; onDestroy unregisters each, so
 * a receiver added in one needs its counterpart in the other. Clicks on app and shortcut icons go
 * through onClickIcon, which reads the view's tag.
 */
package com.welrovan.smart.android;

import android.app.ActivityManager;
import android.appwidget.AppWidgetHostView;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;

import androidx.fragment.app.FragmentActivity;

import com.welrovan.smart.android.core.utils.ThemeUtils;
import com.welrovan.smart.android.diy.ThemeHelper;
import com.welrovan.smart.android.diy.themepack.ThemePack;
import com.welrovan.smart.android.screenlock.NLService;
import com.welrovan.smart.android.settings.ui.SettingsActivity;
import com.welrovan.smart.android.wizard.CleanWizard;
import com.welrovan.smart.android.wizard.WelcomeWizard;
import com.welrovan.smart.android.weather.util.CloudDatabaseHelper;
import com.welrovan.smart.android.widget.ContentLeftPage;

import java.util.List;

/**
 * The home screen: the app's start (MAIN/HOME). Its Workspace holds the left page and the home
 * page, where the launchable apps show as icons beside the launcher's own Themes and Settings.
 */
public class Launcher extends FragmentActivity {

    Workspace mWorkspace;
    private IconCache mIconCache;
    private LauncherModel mModel;
    private GridLayout mAppsGrid;
    private ShortcutInfo mSettingsInfo;
    private BubbleTextView mSettingsView;
    private BubbleTextView mBoosterView;
    private ClockWidget mClockWidget;
    private ContentLeftPage mLeftPage;

    /** A theme pack was applied: icons, the clock's layers and colours are drawn again. */
    private final BroadcastReceiver mThemeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Flushing must come before startLoader, or the reload would read back icons drawn
            // with the old theme pack.
            mIconCache.flush();
            mModel.startLoader();
            bindClockWidget();
            updateBooster();
            mLeftPage.resetColor(Launcher.this);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher);
        mWorkspace = findViewById(R.id.workspace);
        mLeftPage = new ContentLeftPage(this);
        ((ViewGroup) findViewById(R.id.left_page)).addView(mLeftPage);
        mLeftPage.onCreate(this, () -> {});
        mAppsGrid = findViewById(R.id.apps_grid);
        mIconCache = new IconCache(this);
        mModel = new LauncherModel(this, mIconCache);
        // The model itself receives package added, removed and changed broadcasts, and it is
        // unregistered in onDestroy.
        registerReceiver(mModel, LauncherModel.getPackageFilter());
        ThemeUtils.registerReceiver(this, mThemeReceiver, new IntentFilter(ThemePack.ACTION_THEME_CHANGED), false);
        ThemeUtils.registerReceiver(this, mModel.mDateReceiver, new IntentFilter("com.welrovan.smart.android.action.DATE_CHANGED"), false);

        ShortcutInfo themes = new ShortcutInfo(getString(R.string.themes), R.drawable.ic_themes,
                new Intent().setComponent(new ComponentName(this, "com.welrovan.smart.android.settings.ui.ThemesActivity")));
        mSettingsInfo = new ShortcutInfo(getString(R.string.settings), R.drawable.ic_settings,
                new Intent(this, SettingsActivity.class));
        BubbleTextView themeView = findViewById(R.id.shortcut_themes);
        themeView.applyFromShortcutInfo(themes, mIconCache);
        themeView.setOnClickListener(this::onClickIcon);
        // The workspace keeps the Themes view so that other code can reach the icon through
        // getThemeView.
        mWorkspace.setThemeView(themeView);
        mSettingsView = findViewById(R.id.shortcut_settings);
        mSettingsView.applyFromShortcutInfo(mSettingsInfo, mIconCache);
        mSettingsView.setOnClickListener(this::onClickIcon);

        mBoosterView = findViewById(R.id.shortcut_booster);
        // The booster carries no tag, so it gets its own handler; onClickIcon needs an AppInfo or
        // ShortcutInfo tag.
        mBoosterView.setOnClickListener(this::onBoost);

        // Loading binds the app grid before this method returns. The clock is bound next, which
        // makes mClockWidget non-null for onResume, onStop and onDestroy.
        mModel.startLoader();
        bindClockWidget();
        NLService.setNotificationsChangedListener(mModel);
        NLService.startService(this);
        CloudDatabaseHelper.INSTANCE.init(this);
        // The starting intent is handled the same way as later ones from onNewIntent, so a launch
        // with setDefault=1 also opens the home settings.
        handleIntent(getIntent());
        WelcomeWizard.checkNewTheme(this);
        WelcomeWizard.onLoadComplete(this);
        WelcomeWizard.showNotification(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // The default-home reminder opens the system's choice of home app.
        if (intent.getIntExtra("setDefault", 0) == 1) {
            // Removing the extra means a later pass over this same intent object takes the other
            // branch.
            intent.removeExtra("setDefault");
            Utilities.startActivitySafely(this, new Intent(Settings.ACTION_HOME_SETTINGS));
        } else if (Intent.ACTION_MAIN.equals(intent.getAction()) && mWorkspace.getCurrentPage() != Workspace.HOME_PAGE) {
            mWorkspace.snapToPage(Workspace.HOME_PAGE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mClockWidget.onResume();
        mLeftPage.onResume();
        WelcomeWizard.onlyHomeNotification(this);
    }

    @Override
    protected void onStop() {
        mClockWidget.unRegister();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mClockWidget.unRegister();
        unregisterReceiver(mModel);
        unregisterReceiver(mThemeReceiver);
        unregisterReceiver(mModel.mDateReceiver);
        // Clearing the listener stops the notification service from calling into this model after
        // the activity is gone.
        NLService.setNotificationsChangedListener(null);
        CloudDatabaseHelper.INSTANCE.close();
        mLeftPage.destroy();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // the notification permission that the welcome wizard asked for: post its reminder now
        if (requestCode == 11 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            WelcomeWizard.showNotification(this);
        }
    }

    void bindAllApplications(List<AppInfo> apps) {
        // The grid is rebuilt from scratch on each bind, so the list passed in must hold every
        // app, already in display order.
        mAppsGrid.removeAllViews();
        for (AppInfo app : apps) {
            BubbleTextView icon = new BubbleTextView(this);
            icon.applyFromApplicationInfo(app);
            icon.setOnClickListener(this::onClickIcon);
            // Both specs take weight 1 and the width is 0, so columns share the grid's width
            // evenly instead of sizing to each label.
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams(
                    GridLayout.spec(GridLayout.UNDEFINED, 1f), GridLayout.spec(GridLayout.UNDEFINED, 1f));
            lp.width = 0;
            mAppsGrid.addView(icon, lp);
        }
        WelcomeWizard.resetState(mWorkspace, mIconCache);
    }

    /** The launcher's own clock widget, in a host view at the top of the home page. */
    private void bindClockWidget() {
        // The previous clock is unregistered before its view is removed, so a theme change does
        // not leave it registered.
        if (mClockWidget != null) mClockWidget.unRegister();
        ViewGroup container = findViewById(R.id.widget_container);
        container.removeAllViews();
        mClockWidget = new ClockWidget();
        AppWidgetHostView hostView = new AppWidgetHostView(this);
        getLayoutInflater().inflate(mClockWidget.getWidgetLayout(), hostView, true);
        container.addView(hostView);
        mClockWidget.init(this, hostView, Workspace.HOME_PAGE);
    }

    /** The booster icon shows how much memory is in use. */
    public void updateBooster() {
        ActivityManager.MemoryInfo info = memoryInfo();
        // The used percentage comes from free over total. For example, 1,500 MB free of 6,000 MB
        // gives 100 - 25 = 75. A zero total yields 0 instead of dividing by zero.
        int used = info.totalMem > 0 ? (int) (100 - info.availMem * 100 / info.totalMem) : 0;
        Drawable bg = getCurrentThemePack().loadBoosterBg(used);
        // a pack without its own booster background keeps the launcher's
        mBoosterView.setCompoundDrawablesWithIntrinsicBounds(null, bg != null ? bg : getDrawable(R.drawable.booster_bg), null, null);
        mBoosterView.setText(getString(R.string.booster) + " " + used + "%");
    }

    private ActivityManager.MemoryInfo memoryInfo() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getMemoryInfo(info);
        return info;
    }

    /** Stops the background processes of the other apps, then shows what that freed. */
    private void onBoost(View v) {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Free memory is sampled before and after the kill loop.
        long before = memoryInfo().availMem;
        for (ApplicationInfo app : getPackageManager().getInstalledApplications(0)) {
            // The launcher's own package is left out of the loop.
            if (!app.packageName.equals(getPackageName())) am.killBackgroundProcesses(app.packageName);
        }
        // A drop in free memory counts as 0 rather than a negative number. For example,
        // 314,572,800 more free bytes gives 300 MB.
        long freedMb = Math.max(0, memoryInfo().availMem - before) / (1024 * 1024);
        boolean rate = CleanWizard.onCleanCompleted(this, freedMb, freedMb > 0);
        CleanWizard.showBoostResult(this, freedMb > 0 ? getString(R.string.boost_result, freedMb) : getString(R.string.boost_nothing), rate, v);
        updateBooster();
    }

    public ThemePack getCurrentThemePack() {
        return ThemeHelper.get().getTheme();
    }

    void bindSettingBadge(boolean show) {
        // The settings badge is just 0 or 1. The view is rebuilt because the badge is baked into
        // its drawable.
        mSettingsInfo.unreadNum = show ? 1 : 0;
        mSettingsView.applyFromShortcutInfo(mSettingsInfo, mIconCache);
    }

    void onPageSwitched(int from, int to) {
        if (to == Workspace.LEFT_PAGE) {
            // Leaving the left page hides it and resets its scroll. Any other switch needs no
            // work.
            mLeftPage.onShow(false, () -> {});
        } else if (from == Workspace.LEFT_PAGE) {
            mLeftPage.onHide(false);
            mLeftPage.resetScroll();
        }
    }

    private void onClickIcon(View v) {
        Object tag = v.getTag();
        // Any view routed here must be tagged with an AppInfo or a ShortcutInfo; any other tag
        // fails the cast.
        Intent intent = tag instanceof AppInfo ? ((AppInfo) tag).getIntent() : ((ShortcutInfo) tag).intent;
        Utilities.startActivitySafely(this, intent);
    }

    /** The search box of the left page: the system's web search. */
    public void onSearchClick(View v) {
        Utilities.startActivitySafely(this, new Intent(Intent.ACTION_WEB_SEARCH));
    }

    public Workspace getWorkspace() {
        return mWorkspace;
    }

    public LauncherModel getModel() {
        return mModel;
    }

    public IconCache getIconCache() {
        return mIconCache;
    }

    public boolean isRtl() {
        return getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    @Override
    public void onBackPressed() {
        // the back key pauses a running game first
        if (mWorkspace.getCurrentPage() == Workspace.LEFT_PAGE && mLeftPage.isGamePlaying()) {
            mLeftPage.handleBackPress();
            return;
        }
        // Otherwise, back only returns to the home page. On the home page, back does nothing and
        // the activity is not finished.
        if (mWorkspace.getCurrentPage() != Workspace.HOME_PAGE) {
            mWorkspace.snapToPage(Workspace.HOME_PAGE);
        }
    }
}
