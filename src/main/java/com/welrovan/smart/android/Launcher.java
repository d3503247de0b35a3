package com.welrovan.smart.android;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.GridLayout;

import androidx.fragment.app.FragmentActivity;

import com.welrovan.smart.android.screenlock.NLService;
import com.welrovan.smart.android.settings.ui.SettingsActivity;
import com.welrovan.smart.android.weather.util.CloudDatabaseHelper;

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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher);
        mWorkspace = findViewById(R.id.workspace);
        mAppsGrid = findViewById(R.id.apps_grid);
        mIconCache = new IconCache(this);
        mModel = new LauncherModel(this, mIconCache);
        registerReceiver(mModel, LauncherModel.getPackageFilter());

        ShortcutInfo themes = new ShortcutInfo(getString(R.string.themes), R.drawable.ic_themes,
                new Intent().setComponent(new ComponentName(this, "com.welrovan.smart.android.settings.ui.ThemesActivity")));
        mSettingsInfo = new ShortcutInfo(getString(R.string.settings), R.drawable.ic_settings,
                new Intent(this, SettingsActivity.class));
        BubbleTextView themeView = findViewById(R.id.shortcut_themes);
        themeView.applyFromShortcutInfo(themes, mIconCache);
        themeView.setOnClickListener(this::onClickIcon);
        mWorkspace.setThemeView(themeView);
        mSettingsView = findViewById(R.id.shortcut_settings);
        mSettingsView.applyFromShortcutInfo(mSettingsInfo, mIconCache);
        mSettingsView.setOnClickListener(this::onClickIcon);

        mModel.startLoader();
        NLService.setNotificationsChangedListener(mModel);
        NLService.startService(this);
        CloudDatabaseHelper.INSTANCE.init(this);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // The default-home reminder opens the system's choice of home app.
        if (intent.getIntExtra("setDefault", 0) == 1) {
            intent.removeExtra("setDefault");
            Utilities.startActivitySafely(this, new Intent(Settings.ACTION_HOME_SETTINGS));
        } else if (Intent.ACTION_MAIN.equals(intent.getAction()) && mWorkspace.getCurrentPage() != Workspace.HOME_PAGE) {
            mWorkspace.snapToPage(Workspace.HOME_PAGE);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mModel);
        NLService.setNotificationsChangedListener(null);
        CloudDatabaseHelper.INSTANCE.close();
        super.onDestroy();
    }

    void bindAllApplications(List<AppInfo> apps) {
        mAppsGrid.removeAllViews();
        for (AppInfo app : apps) {
            BubbleTextView icon = new BubbleTextView(this);
            icon.applyFromApplicationInfo(app);
            icon.setOnClickListener(this::onClickIcon);
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams(
                    GridLayout.spec(GridLayout.UNDEFINED, 1f), GridLayout.spec(GridLayout.UNDEFINED, 1f));
            lp.width = 0;
            mAppsGrid.addView(icon, lp);
        }
    }

    void bindSettingBadge(boolean show) {
        mSettingsInfo.unreadNum = show ? 1 : 0;
        mSettingsView.applyFromShortcutInfo(mSettingsInfo, mIconCache);
    }

    void onPageSwitched(int from, int to) {
    }

    private void onClickIcon(View v) {
        Object tag = v.getTag();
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
        if (mWorkspace.getCurrentPage() != Workspace.HOME_PAGE) {
            mWorkspace.snapToPage(Workspace.HOME_PAGE);
        }
    }
}
