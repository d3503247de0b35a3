package com.welrovan.smart.android;

import android.app.Application;

public class LauncherApplication extends Application {
}
