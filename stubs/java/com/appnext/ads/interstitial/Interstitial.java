// Stands in for the Appnext Interstitial: it never loads, and showAd of an unloaded ad does nothing.
package com.appnext.ads.interstitial;

import android.content.Context;

import com.appnext.core.callbacks.OnAdClosed;

public class Interstitial {
    public Interstitial(Context context, String placementId) {
    }

    public void setOnAdClosedCallback(OnAdClosed callback) {
    }

    public void setOrientation(String orientation) {
    }

    public void setBackButtonCanClose(boolean canClose) {
    }

    public void loadAd() {
    }

    public boolean isAdLoaded() {
        return false;
    }

    public void showAd() {
    }

    public void destroy() {
    }
}
