/*
 * Interface for a game screen's layout: building its view, show, hide, resume and destroy
 * lifecycle, back-press handling and recoloring.
 */
package com.welrovan.smart.android.snakegame;

import android.app.Activity;

public interface IGameLayout {

    void initView(Activity activity);

    void onShow();

    void onHide();

    void onResume();

    void destroy();

    boolean isGamePlaying();

    boolean onBackPressed();

    void resetColor(Activity activity, GameColor gameColor);
}
