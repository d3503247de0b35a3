package com.welrovan.smart.android;

import android.app.Application;

import com.welrovan.smart.android.diy.ThemeHelper;
import com.welrovan.smart.android.settings.AppSettings;

public class LauncherApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppSettings.get(this);
        ThemeHelper.init(this);
    }
}
