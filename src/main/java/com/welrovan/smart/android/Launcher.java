package com.welrovan.smart.android;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * The home screen: the app's start (MAIN/HOME).
 */
public class Launcher extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher);
    }
}
