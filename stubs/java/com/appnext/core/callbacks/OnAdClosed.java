// Stands in for Appnext OnAdClosed.
package com.appnext.core.callbacks;

public interface OnAdClosed {
    void onAdClosed();
}
