// Stands in for the Appnext BannerView: a plain FrameLayout that no ad ever fills.
package com.appnext.banners;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.appnext.core.AppnextError;

public class BannerView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BannerListener listener;

    public BannerView(Context context) {
        super(context);
    }

    public void setPlacementId(String placementId) {
    }

    public void setBannerSize(BannerSize size) {
    }

    public void setBannerListener(BannerListener listener) {
        this.listener = listener;
    }

    /**
     * Always posts a no-ads error; the real view requests an ad.
     */
    public void loadAd(BannerAdRequest request) {
        handler.post(() -> {
            if (listener != null) listener.onError(new AppnextError(AppnextError.NO_ADS));
        });
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
