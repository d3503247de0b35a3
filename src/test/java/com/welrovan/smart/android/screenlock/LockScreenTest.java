/*
 * These tests drive the lock screen's notification handling through an NLService built by
 * Robolectric. post() adds a notification to the service shadow's active list before calling
 * onNotificationPosted, so both the callback and getActiveNotifications see it.
 * BaseNotificationService.controller and the NLService listener are static, and tearDown clears
 * both so a test's activity or listener does not reach the next test. The first test goes from the
 * screen-on broadcast to LockScreenActivity, its rows, the clear button and a row click. The
 * others cover the grouped full refresh and the filtering of minimum-priority notifications and
 * blank text.
 */
package com.welrovan.smart.android.screenlock;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.TestUtil;
import com.welrovan.smart.android.screenlock.locker.INotificationController;
import com.welrovan.smart.android.screenlock.locker.INotificationController.Companion.NTBean;
import com.welrovan.smart.android.settings.LockSetting;
import com.welrovan.smart.android.utils.NotificationData;
import com.welrovan.smart.android.utils.NotificationsChangedListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test instance for each test, so each test gets a freshly created service.
     */
    private final NLService service = Robolectric.buildService(NLService.class).create().get();

    private StatusBarNotification post(String pkg, int id, Notification.Builder builder) {
        // The package serves as both package and op package, and postTime is set to the id, so id
        // 2 counts as posted after id 1.
        StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, id, null, Process.myUid(), 0,
                builder.build(), Process.myUserHandle(), null, id);
        // The notification is added to the active list first so it is present when the posted
        // callback runs.
        shadowOf(service).addActiveNotification(sbn);
        service.onNotificationPosted(sbn);
        return sbn;
    }

    private Notification.Builder note(String title, String text) {
        return new Notification.Builder(app, "c").setSmallIcon(android.R.drawable.star_on).setContentTitle(title).setContentText(text);
    }

    private static String row(ListView list, int i, int id) {
        // A ListView creates its child rows only on layout, so the list is measured at an exact
        // 1000 by 2000 and laid out before getChildAt is used.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return ((TextView) list.getChildAt(i).findViewById(id)).getText().toString();
    }

    @After
    public void tearDown() {
        // Reset after every test so static state set by one test cannot affect another.
        BaseNotificationService.controller = null;
        NLService.setNotificationsChangedListener(null);
    }

    @Test
    public void screenOnShowsTheNotificationsAndTheyOpenClearAndLeave() {
        // The service is created so that the screen-on broadcasts below are handled.
        Robolectric.buildService(ScreenRecieverService.class).create();
        LockSetting.get().setLockScreenEnable(false);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(getMainLooper()).idle();
        // With the lock screen disabled, screen-on starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        LockSetting.get().setLockScreenEnable(true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // idle() delivers the broadcast, which with the lock screen enabled starts
        // LockScreenActivity.
        shadowOf(getMainLooper()).idle();
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(LockScreenActivity.class.getName(), shown.getComponent().getClassName());

        Intent mail = new Intent(Intent.ACTION_VIEW).setPackage("com.example.mail");
        post("com.example.mail", 1, note("Anna", "Lunch?")
                .setContentIntent(PendingIntent.getActivity(app, 0, mail, PendingIntent.FLAG_IMMUTABLE)));
        // The activity is built from the started intent, and after setup it is the service's
        // controller.
        LockScreenActivity lock = Robolectric.buildActivity(LockScreenActivity.class, shown).setup().get();
        assertTrue(BaseNotificationService.controller == lock);
        StatusBarNotification chat = post("com.example.chat", 2, note("Ben", "On my way"));

        ListView list = lock.findViewById(R.id.lock_list);
        // Two rows: the mail notification posted before the activity existed and the chat posted
        // after; the later one, with postTime 2, comes first.
        assertEquals(2, list.getCount());
        assertEquals("Ben", row(list, 0, R.id.nt_title));
        assertEquals("On my way", row(list, 0, R.id.nt_content));
        assertEquals("Lunch?", row(list, 1, R.id.nt_content));

        list.getChildAt(0).findViewById(R.id.nt_clear).performClick();
        // Clicking clear on the chat row cancels it, so the active notifications drop from 2 to 1.
        assertEquals(1, service.getActiveNotifications().length);
        // The removal callback is then invoked directly, and the list shrinks to the mail row.
        service.onNotificationRemoved(chat);
        assertEquals(1, list.getCount());
        assertEquals("Anna", row(list, 0, R.id.nt_title));

        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("com.example.mail", shadowOf(app).getNextStartedActivity().getPackage());
        // Clicking the remaining row sends its content intent, which opens the mail package, and
        // finishes the lock activity.
        assertTrue(lock.isFinishing());
    }

    @Test
    public void listenerGetsActiveNotificationsGroupedByPackage() throws Exception {
        // Three active notifications, two from the mail package and one from chat, should form two
        // groups.
        shadowOf(service).addActiveNotification("com.example.mail", 1, note("a", "1").build());
        shadowOf(service).addActiveNotification("com.example.mail", 2, note("b", "2").build());
        shadowOf(service).addActiveNotification("com.example.chat", 3, note("c", "3").build());
        List<NotificationData> got = new ArrayList<>();
        NLService.setNotificationsChangedListener(new NotificationsChangedListener() {
            public void onNotificationPosted(String p, NotificationData d, boolean whole) {}
            public void onNotificationRemoved(String p, NotificationData d) {}
            public void onNotificationFullRefresh(List<NotificationData> data) { got.clear(); got.addAll(data); }
        });
        // onListenerConnected leads to a full refresh, which the loop waits up to 5000 ms to see
        // with two entries.
        service.onListenerConnected();
        TestUtil.idleUntil(() -> got.size() == 2, 5000);
        for (NotificationData d : got) {
            // The mail group holds two keys and the chat group one.
            assertEquals(d.getPackageName().endsWith("mail") ? 2 : 1, d.getKeys().size());
        }
    }

    @Test
    public void minPriorityIsLeftOutAndBlankTextShowsAsCustom() {
        List<NTBean> beans = new ArrayList<>();
        // The controller is set directly, with no activity, and collects the beans the service
        // hands it.
        BaseNotificationService.controller = new INotificationController() {
            public void onItemsAdded(List<NTBean> items) { beans.addAll(items); }
            public void onRemoved(int id, String key, String packageName) {}
            public void update() {}
        };
        post("com.example.mail", 1, note("Quiet", "psst").setPriority(Notification.PRIORITY_MIN));
        // A PRIORITY_MIN notification produces no bean.
        assertTrue(beans.isEmpty());

        post("com.example.mail", 2, note("Player", "  "));
        NTBean bean = beans.get(0);
        assertTrue(bean.isCustom);
        assertEquals("Player", bean.title);
        // Text of only spaces gives a custom bean with empty content that keeps its title and has
        // a small view.
        assertEquals("", bean.content);
        assertTrue(bean.viewSmall != null);
    }
}
