// Stands in for Google Mobile Ads MediaContent, the media of a native ad.
package com.google.android.gms.ads;

public interface MediaContent {
}
