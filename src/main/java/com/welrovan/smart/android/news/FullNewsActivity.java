/*
 * Shows web pages full screen in a WebView. The static openers start this activity with the
 * address and an optional title as extras, while shareNews hands the title and address to a share
 * chooser instead. Inside the activity, the back key steps back through the page history before
 * leaving, and the WebView is destroyed along with the activity.
 */
package com.welrovan.smart.android.news;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welrovan.smart.android.Utilities;

/**
 * The app's full page: a web page (a news story, a recommendation, GameZop's games) in a WebView.
 */
public class FullNewsActivity extends Activity {
    public static final String EXTRA_URL = "url", EXTRA_TITLE = "title";

    private WebView mWebView;

    public static void openGameZop(String url, Activity activity) {
        open(activity, null, url);
    }

    public static void openLink(Activity activity, String title, String url) {
        open(activity, title, url);
    }

    public static void openTaboola(Activity activity, String clickUrl) {
        open(activity, null, clickUrl);
    }

    public static void shareNews(Activity activity, String title, String url) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, title).putExtra(Intent.EXTRA_TEXT, title + "\n" + url);
        Utilities.startActivitySafely(activity, Intent.createChooser(send, title));
    }

    /**
     * Game and recommendation pages pass a null title, and onCreate then keeps the activity's
     * default title.
     */
    private static void open(Activity activity, String title, String url) {
        activity.startActivity(new Intent(activity, FullNewsActivity.class)
                .putExtra(EXTRA_URL, url).putExtra(EXTRA_TITLE, title));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView = new WebView(this);
        // games and news pages need scripts and their storage
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        // A plain client keeps the links a page follows inside this WebView instead of passing
        // them to a browser.
        mWebView.setWebViewClient(new WebViewClient());
        setContentView(mWebView);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        if (title != null) setTitle(title);
        mWebView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    @Override
    public void onBackPressed() {
        // Back leaves the activity only once there is no earlier page left in the history.
        if (mWebView.canGoBack()) mWebView.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        mWebView.destroy();
        super.onDestroy();
    }
}
