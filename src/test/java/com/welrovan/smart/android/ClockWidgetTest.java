/*
 * Robolectric tests of the Launcher's clock widget, each building a full Launcher activity and
 * reaching into the first child of the widget container. They check that the time text matches the
 * device's 12- or 24-hour format, is rewritten on a time-tick broadcast and opens the alarms
 * screen on a click. ClockWidget.onReset must store today's date the first time and send the
 * date-changed broadcast only when the stored date differs. The place line must prefer the user's
 * pick over the stored lookup data.
 */
package com.welrovan.smart.android;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.AlarmClock;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.welrovan.smart.android.weather.WeatherLayout;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ClockWidgetTest {

    @Test
    public void clockShowsTheTimeUpdatesOnTickAndOpensTheClockApp() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName clock = TestApps.install(app, "com.example.clock", "Clock");
        IntentFilter alarms = new IntentFilter(AlarmClock.ACTION_SHOW_ALARMS);
        alarms.addCategory(Intent.CATEGORY_DEFAULT);
        // Registers the clock activity for SHOW_ALARMS, the action the click is expected to start.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(clock, alarms);
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        // the widget's host view keeps its own id namespace: look inside it
        View widget = ((ViewGroup) launcher.findViewById(R.id.widget_container)).getChildAt(0);
        TextView time = widget.findViewById(R.id.time_view);
        // Only hours and minutes are compared, e.g. "14:05" in 24-hour mode or "2:05" otherwise.
        String now = DateFormat.format(DateFormat.is24HourFormat(launcher) ? "HH:mm" : "h:mm", Calendar.getInstance()).toString();
        assertEquals(now, time.getText().toString());

        // Clearing the text first shows that the tick rewrote it, rather than the old text simply
        // staying.
        time.setText("");
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        // Idling the main looper runs the queued broadcast receiver before the check.
        shadowOf(getMainLooper()).idle();
        assertEquals(now, time.getText().toString());

        widget.findViewById(R.id.digitalClockView).performClick();
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, shadowOf(launcher).getNextStartedActivity().getAction());
    }

    @Test
    public void onResetStoresTheFirstDateAndBroadcastsOnlyAChange() {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        Application app = RuntimeEnvironment.getApplication();
        // Broadcasts sent during setup are cleared so sentDateChanged sees only those from
        // onReset.
        shadowOf(app).clearBroadcastIntents();
        // With no stored date, onReset takes the first-date path, which stores the date without a
        // broadcast.
        launcher.getSharedPreferences("_calendar", 0).edit().clear().apply();
        ClockWidget.onReset(launcher);
        assertEquals(Calendar.getInstance().get(Calendar.DATE), launcher.getSharedPreferences("_calendar", 0).getInt("_date", 0));
        assertFalse(sentDateChanged(app));

        // No day of the month is 40, so the stored date always differs from today and counts as a
        // change.
        launcher.getSharedPreferences("_calendar", 0).edit().putInt("_date", 40).apply();
        ClockWidget.onReset(launcher);
        assertTrue(sentDateChanged(app));
    }

    @Test
    public void placeLineShowsTheLookedUpCityAndCountryUnlessTheUserPickedOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // what the country lookup stores: the replacement server's answer
        app.getSharedPreferences("GameZop", 0).edit().putString("countryCode", "US")
                .putString("ip_data", new String(Files.readAllBytes(Paths.get("stubs/server/data/country.json")))).commit();
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        TextView place = ((ViewGroup) launcher.findViewById(R.id.widget_container)).getChildAt(0).findViewById(R.id.weatherView);
        // The city name from the lookup data joined with the stored code "US" gives this line.
        assertEquals("Springfield, US", place.getText().toString());

        // A stored pick wins over the lookup data; load is called directly because nothing else
        // re-reads the preferences here.
        app.getSharedPreferences("weather", 0).edit().putString("city", "London, GB").commit();
        ((WeatherLayout) place).load();
        assertEquals("London, GB", place.getText().toString());
    }

    /**
     * Scans every broadcast sent since the last clear for the date-changed action.
     */
    private static boolean sentDateChanged(Application app) {
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.welrovan.smart.android.action.DATE_CHANGED".equals(i.getAction())) return true;
        }
        return false;
    }
}
