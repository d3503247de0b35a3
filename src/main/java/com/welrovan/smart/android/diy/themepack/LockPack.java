package com.welrovan.smart.android.diy.themepack;

/**
 * The lock screen's part of a theme pack, read through the pack's helper.
 */
public class LockPack {
    final BaseThemeHelper themeHelper;

    private LockPack(BaseThemeHelper themeHelper) {
        this.themeHelper = themeHelper;
    }

    static LockPack reloadLockPack(BaseThemeHelper themeHelper) {
        // Makes a new LockPack on every call; nothing is cached.
        return new LockPack(themeHelper);
    }
}
