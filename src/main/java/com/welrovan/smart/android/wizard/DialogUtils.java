/*
 * Shows the Launcher's prompt dialogs, each with a Continue button and a Not now button that only
 * closes it. The home prompt opens the home settings and the notification prompt opens
 * notification-access settings for a result under the caller's request code. The theme prompt
 * launches an installed package, and the new-theme prompt shows a picture and opens the theme's
 * store page.
 */
package com.welrovan.smart.android.wizard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;

import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.Utilities;
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity;

/**
 * The Launcher's prompts: set as default home, allow notification access, try a theme; the
 * store's recommendation of a theme from Google Play.
 */
public class DialogUtils {

    public static void showDefaultDialog(Launcher launcher) {
        new AlertDialog.Builder(launcher)
                .setTitle(R.string.setting_title_home)
                .setMessage(R.string.dialog_setdefault_message)
                .setPositiveButton(R.string.btn_continue, (d, w) ->
                        Utilities.startActivitySafely(launcher, new Intent(Settings.ACTION_HOME_SETTINGS)))
                .setNegativeButton(R.string.btn_not_now, null)
                .show();
    }

    /**
     * The requestCode returns with the result when the user comes back from notification-access
     * settings, so the Launcher can tell this return apart from others.
     */
    public static void showNotificationDialog(Launcher launcher, int requestCode) {
        new AlertDialog.Builder(launcher)
                .setTitle(R.string.dialog_notification_title)
                .setMessage(R.string.dialog_notification_message)
                .setPositiveButton(R.string.btn_continue, (d, w) ->
                        launcher.startActivityForResult(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS), requestCode))
                .setNegativeButton(R.string.btn_not_now, null)
                .show();
    }

    public static void showThemeDialog(Launcher launcher, String name, String packageName) {
        new AlertDialog.Builder(launcher)
                .setTitle(R.string.dialog_theme_title)
                .setMessage(launcher.getString(R.string.dialog_theme_message, name))
                .setPositiveButton(R.string.btn_continue, (d, w) -> {
                    // getLaunchIntentForPackage returns null when the package is not installed or
                    // has no launcher activity; Continue then does nothing.
                    Intent intent = launcher.getPackageManager().getLaunchIntentForPackage(packageName);
                    if (intent != null) Utilities.startActivitySafely(launcher, intent);
                })
                .setNegativeButton(R.string.btn_not_now, null)
                .show();
    }

    /**
     * An empty promo address falls back to the icon address, e.g. promo "" loads the icon picture
     * instead.
     */
    public static void showNewThemeDialog(Activity activity, DyThemeEntity theme, String icon, String promo) {
        ImageView image = new ImageView(activity);
        image.setAdjustViewBounds(true);
        // the picture has no size before its drawable: load it at its own size
        Glide.with(activity).load(promo.isEmpty() ? icon : promo).override(Target.SIZE_ORIGINAL).into(image);
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.dy_new_theme, theme.getName()))
                .setView(image)
                .setPositiveButton(R.string.btn_continue, (d, w) -> Utilities.startActivitySafely(activity,
                        new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + theme.getPackageName()))))
                .setNegativeButton(R.string.btn_not_now, null)
                .show();
    }
}
