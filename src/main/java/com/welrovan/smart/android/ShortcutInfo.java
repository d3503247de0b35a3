package com.welrovan.smart.android;

import android.content.Intent;

/**
 * A home-page shortcut of the launcher's own (Themes, Settings): a title, an icon resource and the
 * intent it starts.
 */
public class ShortcutInfo {

    /**
     * Title, icon and intent are fixed. Only unreadNum changes after creation, and it is drawn as
     * a badge when above 0.
     */
    public final CharSequence title;
    public final int iconRes;
    public final Intent intent;
    /** The badge count drawn on the icon. */
    public int unreadNum;

    public ShortcutInfo(CharSequence title, int iconRes, Intent intent) {
        this.title = title;
        this.iconRes = iconRes;
        this.intent = intent;
    }
}
