// Stands in for the Taboola TBLClassicUnit: a plain FrameLayout whose fetches always fail.
package com.taboola.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.taboola.android.listeners.TBLClassicListener;

import java.util.Map;

public class TBLClassicUnit extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TBLClassicListener listener;

    TBLClassicUnit(Context context, TBLClassicListener listener) {
        super(context);
        this.listener = listener;
    }

    public void setProgressBarEnabled(boolean enabled) {
    }

    public void setProgressBarDuration(float seconds) {
    }

    public void setProgressBarColor(int color) {
    }

    public void setAutoResizeHeight(boolean autoResize) {
    }

    public void setInterceptScroll(boolean intercept) {
    }

    public void setScrollEnabled(boolean enabled) {
    }

    public void setUnitExtraProperties(Map<String, String> properties) {
    }

    /**
     * Always posts a failure to the listener; the real unit fetches recommendations.
     */
    public void fetchContent() {
        handler.post(() -> listener.onAdReceiveFail("Taboola service not reachable"));
    }

    public void updateContent() {
        fetchContent();
    }

    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
