package com.welrovan.smart.android.blur;

/**
 * Holds the colour behind blurred surfaces (the iOS-styled icon background is filled with it).
 */
public class BlurLayout {
    /**
     * Public and mutable: whichever code writes it last sets the colour every reader sees.
     */
    public static int mWallBackgroundColor = 0xFF9E9E9E;
}
