/*
 * Binds each switch to one preference. The switch takes its initial state from AppSettings or
 * LockSetting, and its listener writes every change back at once. An EXTRA_ID that names a view in
 * this layout scrolls that view to the top of the ScrollView.
 */
package com.welrovan.smart.android.settings.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ScrollView;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.LockSetting;

/**
 * The launcher's settings, in sections; EXTRA_ID (a section's view id) brings that section into view.
 */
public class SettingsActivity extends Activity {

    public static final String EXTRA_ID = "extra_id";

    /** When an interstitial last showed, shared with the theme screens' throttle. */
    public static long lastInterstitialTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        AppSettings settings = AppSettings.get(this);
        bind(R.id.switch_animate_widget, settings.isAnimateWidget(),
                (b, on) -> settings.setBool("pref_animate_widget", on));
        // LockSetting.get() returns null until LockSetting.init has run.
        LockSetting lock = LockSetting.get();
        bind(R.id.switch_lock_screen, lock.isLockScreenEnable(), (b, on) -> lock.setLockScreenEnable(on));
        // _pref_left_mode holds a ContentLeftPage.MODE ordinal: GAME 0, NEWS 1.
        bind(R.id.switch_left_news, settings.getInt("_pref_left_mode", 1) == 1,
                (b, on) -> settings.setInt("_pref_left_mode", on ? 1 : 0));

        // Without the extra, View.NO_ID finds no view and nothing scrolls.
        View section = findViewById(getIntent().getIntExtra(EXTRA_ID, View.NO_ID));
        if (section != null) {
            ScrollView scroll = findViewById(R.id.settings_scroll);
            // The scroll is posted so it runs after layout, when section.getTop() has a value.
            // getTop is measured from the section's parent.
            scroll.post(() -> scroll.scrollTo(0, section.getTop()));
        }
    }

    private void bind(int id, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
        CompoundButton button = findViewById(id);
        // The switch is checked before the listener is attached, so setting the initial state
        // writes no preference.
        button.setChecked(checked);
        button.setOnCheckedChangeListener(listener);
    }
}
