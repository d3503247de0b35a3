// Stands in for Appnext BannerAdRequest.
package com.appnext.banners;

public class BannerAdRequest {
}
