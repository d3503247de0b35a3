/*
 * Robolectric tests of AllAppsList against a package manager where test apps are installed through
 * TestApps. They check that badge counts given by package or by component land on the app's
 * AppInfo and never go below zero. The launcher's own package is left out of the list yet still
 * gets a badged info of its own. A calendar query made after a new launcher activity appears
 * updates the list.
 */
package com.welrovan.smart.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class AllAppsListTest {

    @Test
    public void badgeCountsGoToTheAppsIconAndNeverBelowZero() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName mail = TestApps.install(app, "com.example.mail", "Mail");
        AllAppsList list = new AllAppsList(new IconCache(app), new AppFilter(app));
        list.addPackage(app, "com.example.mail");
        // Only the mail app has been added, so its AppInfo is the first entry.
        AppInfo info = list.data.get(0);

        assertSame(info, list.activeNumbersChanged(app, "com.example.mail", 3));
        assertEquals(3, info.unreadNum);
        // The -2 does not subtract from 3: the count is replaced and clamped, giving 0 rather than
        // 1.
        list.activeNumbersChanged(app, "com.example.mail", -2);
        assertEquals(0, info.unreadNum);
        assertSame(info, list.unreadNumbersChanged(app, mail, 5));
        assertEquals(5, info.unreadNum);
        // Likewise -1 replaces 5 and clamps to 0, where subtracting would have left 4.
        list.unreadNumbersChanged(app, mail, -1);
        assertEquals(0, info.unreadNum);
        // A package with no entry in the list gets null back.
        assertNull(list.activeNumbersChanged(app, "com.example.unknown", 1));
    }

    @Test
    public void ownPackageIsNotListedAndGetsItsOwnBadgedInfo() {
        Application app = RuntimeEnvironment.getApplication();
        TestApps.install(app, "com.welrovan.smart.android", "Launcher");
        AllAppsList list = new AllAppsList(new IconCache(app), new AppFilter(app));
        list.addPackage(app, "com.welrovan.smart.android");
        // The launcher's own package is filtered out, so nothing is listed.
        assertEquals(0, list.size());

        // By package the launcher gets no badge (null), but by component it gets an AppInfo that
        // is kept outside data.
        assertNull(list.activeNumbersChanged(app, "com.welrovan.smart.android", 2));
        AppInfo own = list.unreadNumbersChanged(app, new ComponentName("com.welrovan.smart.android", "com.welrovan.smart.android.Launcher"), 2);
        assertEquals(2, own.unreadNum);
        assertFalse(list.data.contains(own));
    }

    @Test
    public void calendarAppsAreUpdatedOncePerPackageWhenAnActivityWasAddedSinceTheLoad() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName main = TestApps.install(app, "com.example.calendar", "Calendar");
        IntentFilter calendar = new IntentFilter(Intent.ACTION_MAIN);
        calendar.addCategory(Intent.CATEGORY_APP_CALENDAR);
        // The main Calendar activity also answers the APP_CALENDAR category, so the package offers
        // a calendar entry.
        pm.addIntentFilterForActivity(main, calendar);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        ComponentName agenda = new ComponentName("com.example.calendar", "com.example.calendar.Agenda");
        pm.addActivityIfNotPresent(agenda);
        pm.addIntentFilterForActivity(agenda, launcher);
        AllAppsList list = new AllAppsList(new IconCache(app), new AppFilter(app));
        // Week is registered only after this load, so the list does not hold it yet.
        list.addPackage(app, "com.example.calendar");
        ComponentName week = new ComponentName("com.example.calendar", "com.example.calendar.Week");
        pm.addActivityIfNotPresent(week);
        pm.addIntentFilterForActivity(week, launcher);

        // The query reports two calendar apps and, having picked up Week, leaves three entries in
        // the list with two of them marked modified.
        assertEquals(2, list.getAllCalenderApps(app).size());
        assertEquals(3, list.size());
        assertEquals(2, list.modified.size());
    }
}
