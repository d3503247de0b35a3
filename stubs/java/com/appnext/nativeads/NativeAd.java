// Stands in for the Appnext NativeAd: it never loads, so its texts stay empty.
package com.appnext.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.appnext.core.AppnextError;
import com.bumptech.glide.Glide;

import java.util.List;

public class NativeAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private NativeAdListener listener;

    public NativeAd(Context context, String placementId) {
    }

    public void setPrivacyPolicyColor(int color) {
    }

    public void setPrivacyPolicyPosition(int position) {
    }

    public void setAdListener(NativeAdListener listener) {
        this.listener = listener;
    }

    /**
     * Always posts a no-ads error, where the real ad requests content.
     */
    public void loadAd(NativeAdRequest request) {
        handler.post(() -> {
            if (listener != null) listener.onError(this, new AppnextError(AppnextError.NO_ADS));
        });
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Returns empty text, as do the other getters below, since no ad ever loads.
     */
    public String getStoreRating() {
        return "";
    }

    public String getAdTitle() {
        return "";
    }

    public String getAdDescription() {
        return "";
    }

    public String getCTAText() {
        return "";
    }

    public String getIconURL() {
        return "";
    }

    public void setMediaView(MediaView mediaView) {
    }

    public void downloadAndDisplayImage(Context context, ImageView imageView, String url) {
        Glide.with(context).load(url).into(imageView);
    }

    public void registerClickableViews(List<View> views) {
    }

    public void setNativeAdView(NativeAdView view) {
    }
}
