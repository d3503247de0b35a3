// Stands in for Google Mobile Ads LoadAdError: why a load failed.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }

    @Override
    public String toString() {
        return getCode() + ": " + getMessage();
    }
}
