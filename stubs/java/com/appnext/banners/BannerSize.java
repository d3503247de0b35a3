// Stands in for Appnext BannerSize.
package com.appnext.banners;

public enum BannerSize {
    BANNER
}
