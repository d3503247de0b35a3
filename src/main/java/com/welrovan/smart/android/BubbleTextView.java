/*
 * Renders one home-page icon as a TextView, with the icon above a single line of white, shadowed
 * text. It stores the shown AppInfo or ShortcutInfo as the view's tag, and Launcher's click
 * handler reads that tag back to pick the intent.
 */
package com.welrovan.smart.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.welrovan.smart.android.diy.Tool;

/**
 * An icon with its label below, tagged with the AppInfo or ShortcutInfo it shows.
 */
public class BubbleTextView extends TextView {

    public BubbleTextView(Context context) {
        this(context, null);
    }

    public BubbleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setMaxLines(1);
        setTextColor(Color.WHITE);
        setShadowLayer(4, 0, 1, Color.BLACK);
        setCompoundDrawablePadding(Tool.dp2px(4, context));
    }

    public void applyFromApplicationInfo(AppInfo info) {
        setIcon(new BitmapDrawable(getResources(), info.iconBitmap), info.title);
        setTag(info);
    }

    public void applyFromShortcutInfo(ShortcutInfo info, IconCache iconCache) {
        // Shortcut icons come from a resource. When unreadNum is positive, the drawable is
        // rasterised at app-icon size and the badge is drawn on a copy; a count of 0 shows the
        // plain resource.
        Drawable icon = ContextCompat.getDrawable(getContext(), info.iconRes);
        if (info.unreadNum > 0) {
            icon = new BitmapDrawable(getResources(), IconCache.drawBadge(Utilities.createIconBitmap(icon, getContext()), info.unreadNum));
        }
        setIcon(icon, info.title);
        setTag(info);
    }

    private void setIcon(Drawable icon, CharSequence title) {
        // Every icon is bounded to 56dp square, whatever its bitmap size. setCompoundDrawables
        // uses bounds that are already set, so this step is needed.
        int size = Tool.dp2px(56, getContext());
        icon.setBounds(0, 0, size, size);
        setCompoundDrawables(null, icon, null, null);
        setText(title);
    }
}
