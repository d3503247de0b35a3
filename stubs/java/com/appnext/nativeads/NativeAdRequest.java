// Stands in for Appnext NativeAdRequest.
package com.appnext.nativeads;

public class NativeAdRequest {
    public NativeAdRequest setCachingPolicy(CachingPolicy cachingPolicy) {
        return this;
    }

    public NativeAdRequest setCreativeType(CreativeType creativeType) {
        return this;
    }

    public enum CachingPolicy {
        STATIC_ONLY
    }

    public enum CreativeType {
        STATIC_ONLY
    }
}
