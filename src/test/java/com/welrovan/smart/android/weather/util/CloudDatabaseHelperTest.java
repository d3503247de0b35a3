package com.welrovan.smart.android.weather.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.fragment.app.FragmentActivity;

import com.welrovan.smart.android.TestUtil;
import com.welrovan.smart.android.weather.util.DatabaseUtils.City;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.server.CitiesServer;

@RunWith(RobolectricTestRunner.class)
public class CloudDatabaseHelperTest {

    private static List<String> names(List<City> cities) {
        List<String> names = new ArrayList<>();
        for (City c : cities) names.add(c.getName() + "/" + c.getCountry());
        return names;
    }

    private static City city(String name, String country) {
        City c = new City();
        c.setName(name);
        c.setCountry(country);
        return c;
    }

    @Test
    public void cityDatabaseDownloadsAndFindsByNameAndCountryCode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CitiesServer server = new CitiesServer("stubs/server/data");
        String url = server.start(0);
        try {
            app.getSharedPreferences(CloudDatabaseHelper.PREFS, 0).edit().putString(CloudDatabaseHelper.KEY_DB_URL, url).commit();
            FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            CloudDatabaseHelper.INSTANCE.close();
            CloudDatabaseHelper.INSTANCE.init(activity);
            TestUtil.idleUntil(() -> !CloudDatabaseHelper.INSTANCE.searchCity(app, "London").isEmpty(), 20000);

            assertEquals(List.of("London/CA", "London/GB", "Londonderry County Borough/GB", "New London/US"),
                    names(CloudDatabaseHelper.INSTANCE.searchCity(app, "london")));
            assertEquals(List.of("Indore/IN", "Chennai/IN", "Delhi/IN", "Mumbai/IN", "Berlin/DE"),
                    names(CloudDatabaseHelper.INSTANCE.searchCity(app, "IN")));
            assertTrue(app.getDatabasePath("locations_cloud.db").exists());
            City tokyo = CloudDatabaseHelper.INSTANCE.searchCity(app, "tokyo").get(0);
            assertEquals(1850147, tokyo.getId());
            assertEquals(139.6917, tokyo.getCoord().getLon(), 1e-4);
        } finally {
            server.stop();
            CloudDatabaseHelper.INSTANCE.close();
        }
    }

    @Test
    public void comparatorPutsBetterMatchesFirst() {
        List<City> cities = new ArrayList<>(List.of(city("Berlin", "DE"), city("Paris", "FR"),
                city("Parisville", "US"), city("Cologne", "DE"), city("Deauville", "FR"), city("paris", "US")));
        cities.sort(new LocationDbHelper.CityComparator(" De "));
        assertEquals(List.of("Deauville/FR", "Berlin/DE", "Cologne/DE", "Paris/FR", "paris/US", "Parisville/US"), names(cities));
        cities.sort(new LocationDbHelper.CityComparator("paris"));
        assertEquals("Paris/FR", names(cities).get(0));
        assertEquals("Parisville/US", names(cities).get(2));
    }
}
