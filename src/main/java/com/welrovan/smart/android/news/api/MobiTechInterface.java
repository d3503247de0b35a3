/*
 * Tells whether the network is available by passing the check to Utilities.
 */
package com.welrovan.smart.android.news.api;

import android.content.Context;

import com.welrovan.smart.android.Utilities;

public class MobiTechInterface {
    public static boolean isNetworkAvailable(Context context) {
        return Utilities.isNetworkAvailable(context);
    }
}
