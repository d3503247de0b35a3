package com.welrovan.smart.android.core.utils;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class ThemeUtils {

    private static final ThemeUtils INSTANCE = new ThemeUtils();

    /** The applied theme is a dark one; ThemePack sets it when it loads a theme. */
    public static boolean isDark;

    public static ThemeUtils get() {
        return INSTANCE;
    }

    /** Registers at run time; from Android 13 the receiver must say whether other apps may send to it. */
    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, boolean exported) {
        // The exported flags exist from API 33; older systems take the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, exported ? Context.RECEIVER_EXPORTED : Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /** The package's page in the app store, or on the web where no store app is installed. */
    public static void openMarketPackage(Context context, String packageName) {
        // NEW_TASK lets a context that is not an activity start the page.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Reuses the same intent with the web address. If nothing handles that either, the
            // exception reaches the caller.
            context.startActivity(intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /** The package's version code, or 0 when it is not installed. */
    @SuppressWarnings("deprecation")
    public int getVersionCode(Context context, String packageName) {
        try {
            android.content.pm.PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            // The long code holds versionCodeMajor in its high 32 bits, so the int cast keeps only
            // versionCode.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? (int) info.getLongVersionCode() : info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Replaces any earlier contents of the file, and the stream is closed even when write throws.
     */
    public void writeToFile(File file, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
