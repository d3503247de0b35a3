/*
 * Tests the prompts WelcomeWizard shows as the Launcher finishes loading. The "_welcome"
 * preferences hold the launch counters and the times of the last launch and the last notification
 * prompt, which the tests rewind to reach the next case. otherHomeIsDefault registers a second
 * activity that answers the home intent, so this launcher is no longer the only home. setUp grants
 * the notification permission, so the reminder can be posted.
 */
package com.welrovan.smart.android.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;

import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WelcomeWizardTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted up front, so the wizard's reminder notification can be posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Another home app is the default, as on a device where this one was just installed. */
    private void otherHomeIsDefault() {
        ComponentName other = new ComponentName("com.example.home", "com.example.home.Home");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(other);
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        // MAIN with HOME and DEFAULT is the filter a home screen declares, so the package manager
        // now sees a second home.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(other, home);
    }

    private SharedPreferences welcome() {
        return app.getSharedPreferences("_welcome", Context.MODE_PRIVATE);
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void notDefaultHomeAfterTheFirstLaunchShowsTheDialogAndTheReminder() {
        otherHomeIsDefault();
        Robolectric.buildActivity(Launcher.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The first launch shows no dialog, but posts the reminder notification with id 234.
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(234));

        // the next launch a few minutes later: too soon for the dialog
        Robolectric.buildActivity(Launcher.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // and one after 15 minutes
        welcome().edit().putLong("last_launch_time", System.currentTimeMillis() - 16 * 60000).apply();
        // The last launch is set 16 minutes back, past the 15-minute gap, so this launch shows the
        // dialog.
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(launcher.getString(R.string.dialog_setdefault_message), message(dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the click's posted work run before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button opens the system's home settings.
        assertEquals(android.provider.Settings.ACTION_HOME_SETTINGS, shadowOf(launcher).getNextStartedActivity().getAction());
    }

    @Test
    public void promptsComeOneALaunchInTheirOrder() {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        // the default home: the first launches only count, then notification access is asked for
        welcome().edit().clear().putLong("launch_count", 5).putLong("anim_launch_count", 0).apply();
        assertFalse(WelcomeWizard.onLoadComplete(launcher));
        assertFalse(WelcomeWizard.onLoadComplete(launcher));
        // The first two calls only count launches; the third shows the notification-access dialog.
        assertTrue(WelcomeWizard.onLoadComplete(launcher));
        assertEquals(launcher.getString(R.string.dialog_notification_message), message((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()));
        // asked: not again within 18 hours
        assertFalse(WelcomeWizard.onLoadComplete(launcher));

        // not the default home: that dialog comes first
        otherHomeIsDefault();
        // Zeroing both times lifts the waits, so the set-default dialog, which comes first, is the
        // one shown.
        welcome().edit().putLong("last_notification_time", 0).putLong("last_launch_time", 0).apply();
        assertTrue(WelcomeWizard.onLoadComplete(launcher));
        assertEquals(launcher.getString(R.string.dialog_setdefault_message), message((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()));
    }
}
