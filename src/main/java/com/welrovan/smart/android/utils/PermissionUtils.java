package com.welrovan.smart.android.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

public class PermissionUtils {

    /**
     * Runtime permissions and the rationale check exist from Android 6 (M) on; before that,
     * install grants them.
     */
    public static final boolean ATLEAST_M = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

    /** GRANTED; DENIED: it may be asked for; DISABLE: the user turned asking off, only settings can grant it. */
    public enum PermissionState {
        GRANTED, DENIED, DISABLE
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Records each check, so a permission asked for before that may no longer be shown a rationale counts as DISABLE. */
    public static PermissionState checkPermission(Activity activity, String permission) {
        if (hasPermission(activity, permission)) return PermissionState.GRANTED;
        // Read before it is written, so the first check of a permission sees false and can never
        // be DISABLE.
        boolean asked = activity.getSharedPreferences("_permissions", Context.MODE_PRIVATE).getBoolean(permission, false);
        // Marked on every check that isn't GRANTED, even one that leads to no request.
        activity.getSharedPreferences("_permissions", Context.MODE_PRIVATE).edit().putBoolean(permission, true).apply();
        // No rationale on a first check means never asked rather than turned off, so that is
        // DENIED.
        if (asked && ATLEAST_M && !activity.shouldShowRequestPermissionRationale(permission)) return PermissionState.DISABLE;
        return PermissionState.DENIED;
    }

    /**
     * Asks for the storage permission that wallpapers need, or opens the app's settings where asking
     * is off; true when either was started.
     */
    public static boolean onWallpaperPermission(Activity activity) {
        // Before M there is nothing to ask, so false and nothing started.
        if (!ATLEAST_M) return false;
        if (checkPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PermissionState.DISABLE) {
            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null)));
        } else {
            // Read and write are asked for together. The answer comes back to the activity with
            // request code 12.
            activity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 12);
        }
        return true;
    }
}
