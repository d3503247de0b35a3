// Stands in for the Play services AdvertisingIdClient: without Play services the id cannot be read.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient {
    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        throw new IOException("Google Play services is not available");
    }

    public abstract static class Info {
        public abstract String getId();
    }
}
