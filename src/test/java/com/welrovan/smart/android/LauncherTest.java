/*
 * Robolectric tests of the Launcher activity: the home grid follows package installs and removals
 * and launches what is tapped, page switches reach the widget callbacks, and a posted notification
 * raises an app's unread count. Before each test a local cities server is started and its address
 * is written under the city database URL key, so the launcher's database download goes to
 * loopback; it is stopped after the test. Apps come from TestApps, which sends the package
 * broadcasts. Those broadcasts are handled only when the main looper is idled, so each grid check
 * follows an idle.
 */
package com.welrovan.smart.android;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.welrovan.smart.android.screenlock.NLService;
import com.welrovan.smart.android.weather.util.CloudDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

import stubs.server.CitiesServer;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * A new server per test, since JUnit builds a fresh test instance for each test method; it
     * serves files from the data directory given here.
     */
    private final CitiesServer cities = new CitiesServer("stubs/server/data");

    @Before
    public void pointTheDownloadsAtLoopback() throws Exception {
        // commit() writes synchronously, so the URL is stored before any test builds the Launcher
        // and starts the download.
        RuntimeEnvironment.getApplication().getSharedPreferences(CloudDatabaseHelper.PREFS, 0).edit()
                .putString(CloudDatabaseHelper.KEY_DB_URL, cities.start(0)).commit();
    }

    @After
    public void stopServer() {
        cities.stop();
    }

    /**
     * Labels come back in the grid's child order. Each child is cast to BubbleTextView, so a child
     * of another type fails the test with a ClassCastException.
     */
    static List<String> homeLabels(Launcher launcher) {
        ViewGroup grid = launcher.findViewById(R.id.apps_grid);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) labels.add(((BubbleTextView) grid.getChildAt(i)).getText().toString());
        return labels;
    }

    @Test
    public void homePageKeepsTheAppListCurrent() {
        // Installed before the activity is built, so the launcher's first load already lists Mail.
        TestApps.install(org.robolectric.RuntimeEnvironment.getApplication(), "com.example.mail", "Mail");
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        assertEquals(List.of("Mail"), homeLabels(launcher));

        TestApps.install(launcher, "com.example.camera", "Camera");
        // Runs the queued ACTION_PACKAGE_ADDED broadcast. Camera is expected ahead of Mail
        // although it was installed later, so the grid does not keep install order.
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("Camera", "Mail"), homeLabels(launcher));

        ViewGroup grid = launcher.findViewById(R.id.apps_grid);
        // Child 0 is Camera, per the check above; clicking it must start an activity in Camera's
        // package.
        grid.getChildAt(0).performClick();
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals("com.example.camera", started.getComponent().getPackageName());

        TestApps.remove(launcher, "com.example.mail");
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("Camera"), homeLabels(launcher));
    }

    @Test
    public void pagesSwitchAndTellTheWidgets() {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        List<Integer> shown = new ArrayList<>();
        // Records each screen passed to onShow; scroll progress is ignored.
        launcher.getWorkspace().setWidgetContentCallbacks(new Workspace.WidgetContentCallbacks() {
            @Override public void onShow(int screen) { shown.add(screen); }
            @Override public void onScrollProgressChanged(int screen, float progress) {}
        });
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.home_page).getVisibility());
        // The test expects snapToPage to return true for the move from the home page to the left
        // page.
        assertTrue(launcher.getWorkspace().snapToPage(Workspace.LEFT_PAGE));
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.left_page).getVisibility());
        assertEquals(View.GONE, launcher.findViewById(R.id.home_page).getVisibility());
        // Back from the left page returns home, so onShow has been called twice, left then home.
        launcher.onBackPressed();
        assertEquals(List.of(Workspace.LEFT_PAGE, Workspace.HOME_PAGE), shown);
        launcher.getWorkspace().getThemeView().performClick();
        assertEquals("com.welrovan.smart.android.settings.ui.ThemesActivity",
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        // The theme icon's click started exactly one activity; the queue is now empty.
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void postedNotificationPutsACountOnItsAppsIcon() throws Exception {
        TestApps.install(RuntimeEnvironment.getApplication(), "com.example.mail", "Mail");
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        // Mail is the only installed app, so it is entry 0 of the model's list.
        AppInfo mail = launcher.getModel().getAllAppsList().data.get(0);
        // The listener is created and connected by hand, as the system would when binding it.
        NLService service = Robolectric.buildService(NLService.class).create().get();
        service.onListenerConnected();

        Notification n = new Notification.Builder(launcher, "mail").setContentTitle("New mail").setContentText("Hi").build();
        // Posted under Mail's package with id 7, the current uid and user, no tag, pid 0 and post
        // time 0.
        StatusBarNotification sbn = new StatusBarNotification("com.example.mail", "com.example.mail", 7, null,
                Process.myUid(), 0, n, Process.myUserHandle(), null, 0);
        service.onNotificationPosted(sbn);
        // Polls for up to 5 s while the main looper runs, so the count may be updated from another
        // thread.
        TestUtil.idleUntil(() -> mail.unreadNum == 1, 5000);

        // Removing the same notification must bring the count back to 0.
        service.onNotificationRemoved(sbn);
        TestUtil.idleUntil(() -> mail.unreadNum == 0, 5000);
    }
}
