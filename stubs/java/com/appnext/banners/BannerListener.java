// Stands in for Appnext BannerListener.
package com.appnext.banners;

import com.appnext.core.AppnextAdCreativeType;
import com.appnext.core.AppnextError;

public abstract class BannerListener {
    public void onError(AppnextError error) {
    }

    public void onAdLoaded(String placementId, AppnextAdCreativeType creativeType) {
    }
}
