// Stands in for the Google Mobile Ads banner AdView: a plain FrameLayout that no ad ever fills.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    /**
     * Always posts a no-fill failure; the real view requests a banner ad.
     */
    public void loadAd(AdRequest request) {
        handler.post(() -> {
            if (listener != null)
                listener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill."));
        });
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
