package com.welrovan.smart.android.news;

/** What a news pane asks of the page that hosts it. */
public interface IOnNewsLayoutListener {
    void onSwithToGameClicked();

    boolean isProInstalled();

    void onSearchClicked();

    void onSearchSetting();

    /**
     * The ad unit the pane loads its ads from.
     */
    String adUnitId();
}
