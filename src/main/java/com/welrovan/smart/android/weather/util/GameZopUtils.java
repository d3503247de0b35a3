package com.welrovan.smart.android.weather.util;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.welrovan.smart.android.settings.AppSettings;

/**
 * GameZop, the games site the left page promotes: its address comes from the setting KEY_URL.
 * A banner view gets the games' address as its tag (what a click opens) and is given the picture
 * to show from the same site.
 */
public final class GameZopUtils {
    public static final String KEY_URL = "pref_gamezop_url";
    private static final String DEFAULT_URL = "https://www.gamezop.com/?id=YOUR_GAMEZOP_ID";

    public enum TYPE {
        GIF, IMAGE
    }

    public static final class Banner {
        private final String url;
        private final TYPE type;

        Banner(String url, TYPE type) {
            this.url = url;
            this.type = type;
        }

        public String getUrl() {
            return url;
        }

        public TYPE getType() {
            return type;
        }
    }

    private GameZopUtils() {
    }

    public static String getAppGameUrl() {
        return AppSettings.get().getString(KEY_URL, DEFAULT_URL);
    }

    /** The games in the device's language. */
    public static String getOptimalGameUrl(Context context) {
        // Appends lang, e.g. "en". A lang already in the address stays, so it can appear twice.
        return Uri.parse(getAppGameUrl()).buildUpon().appendQueryParameter("lang",
                context.getResources().getConfiguration().locale.getLanguage()).toString();
    }

    public static Banner loadBanner(ImageView view) {
        return load(view, "banner.gif", TYPE.GIF);
    }

    public static Banner loadIcon(ImageView view) {
        return load(view, "icon.png", TYPE.IMAGE);
    }

    /** No address set: an empty picture address, so the bundled picture shows. */
    private static Banner load(ImageView view, String picture, TYPE type) {
        String url = getAppGameUrl();
        // The tag is the whole games address, query included, even when it is empty.
        view.setTag(url);
        return new Banner(url.isEmpty() ? "" : Uri.parse(url).buildUpon().path(picture).clearQuery().toString(), type);
    }
}
