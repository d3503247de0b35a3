/*
 * Tests the city search that CloudDatabaseHelper serves from a database it downloads from a URL
 * kept in its preferences. Each test writes the URL under KEY_DB_URL before init and closes the
 * shared INSTANCE before and after, so no test inherits another's open database. The second test
 * serves the archive itself and stalls the first download halfway while the activity is recreated,
 * then checks that the new download still yields a usable database. The third test sorts plain
 * City objects with LocationDbHelper.CityComparator.
 */
package com.welrovan.smart.android.weather.util;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import androidx.fragment.app.FragmentActivity;

import com.welrovan.smart.android.TestUtil;
import com.welrovan.smart.android.weather.util.DatabaseUtils.City;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.server.CitiesServer;

@RunWith(RobolectricTestRunner.class)
public class CloudDatabaseHelperTest {

    /**
     * Turns cities into "name/country" strings, so whole result lists can be compared in one
     * assert.
     */
    private static List<String> names(List<City> cities) {
        List<String> names = new ArrayList<>();
        for (City c : cities) names.add(c.getName() + "/" + c.getCountry());
        return names;
    }

    /**
     * Sets only the name and country, which is all the comparator looks at in these tests.
     */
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
        // Port 0 lets the system pick a free port; the returned URL points at that server.
        String url = server.start(0);
        try {
            // commit() writes synchronously, so the URL is in place before init runs.
            app.getSharedPreferences(CloudDatabaseHelper.PREFS, 0).edit().putString(CloudDatabaseHelper.KEY_DB_URL, url).commit();
            FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            CloudDatabaseHelper.INSTANCE.close();
            CloudDatabaseHelper.INSTANCE.init(activity);
            // The download runs in the background, so the test polls the search for up to 20000 ms
            // until it returns results.
            TestUtil.idleUntil(() -> !CloudDatabaseHelper.INSTANCE.searchCity(app, "London").isEmpty(), 20000);

            // The lowercase query finds the same names as "London": matching ignores case and also
            // finds names that only contain the query.
            assertEquals(List.of("London/CA", "London/GB", "Londonderry County Borough/GB", "New London/US"),
                    names(CloudDatabaseHelper.INSTANCE.searchCity(app, "london")));
            // "IN" matches the country code of the Indian cities and also the letters inside
            // "Berlin", which comes last.
            assertEquals(List.of("Indore/IN", "Chennai/IN", "Delhi/IN", "Mumbai/IN", "Berlin/DE"),
                    names(CloudDatabaseHelper.INSTANCE.searchCity(app, "IN")));
            assertTrue(app.getDatabasePath("locations_cloud.db").exists());
            City tokyo = CloudDatabaseHelper.INSTANCE.searchCity(app, "tokyo").get(0);
            assertEquals(1850147, tokyo.getId());
            // Compared with a tolerance of 1e-4 because the coordinate is a double.
            assertEquals(139.6917, tokyo.getCoord().getLon(), 1e-4);
        } finally {
            server.stop();
            CloudDatabaseHelper.INSTANCE.close();
        }
    }

    @Test
    public void aDownloadCutOffWhileTheLauncherIsRecreatedLeavesNoPartForTheNewOneToOpen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CitiesServer cities = new CitiesServer("stubs/server/data");
        byte[] zip;
        // Reads the whole archive once, so the local server below can send exactly those bytes.
        try (InputStream in = new URL(cities.start(0)).openStream()) {
            zip = in.readAllBytes();
        } finally {
            cities.stop();
        }
        // the first download stops halfway until the test lets the connection drop; later ones are whole
        CountDownLatch halfSent = new CountDownLatch(1), drop = new CountDownLatch(1);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/uploads/locations_cloud.zip", exchange -> {
            // Announces the full length, so the client expects the whole body even when only half
            // of it follows.
            exchange.sendResponseHeaders(200, zip.length);
            OutputStream out = exchange.getResponseBody();
            try {
                // Only the first request finds the latch still at one, so only that request is
                // stalled. Every later request gets the whole archive.
                if (halfSent.getCount() > 0) {
                    out.write(zip, 0, zip.length / 2);
                    out.flush();
                    halfSent.countDown();
                    // Holds the connection open for up to 20 seconds. Closing the exchange
                    // afterwards cuts the body short.
                    drop.await(20, TimeUnit.SECONDS);
                } else {
                    out.write(zip);
                }
            } catch (InterruptedException ignored) {
            } finally {
                exchange.close();
            }
        });
        http.start();
        try {
            app.getSharedPreferences(CloudDatabaseHelper.PREFS, 0).edit().putString(CloudDatabaseHelper.KEY_DB_URL,
                    "http://127.0.0.1:" + http.getAddress().getPort() + "/uploads/locations_cloud.zip").commit();
            CloudDatabaseHelper.INSTANCE.close();
            ActivityController<FragmentActivity> first = Robolectric.buildActivity(FragmentActivity.class).setup();
            CloudDatabaseHelper.INSTANCE.init(first.get());
            // Runs the work that init posted, which starts the download.
            shadowOf(getMainLooper()).idle();
            assertTrue(halfSent.await(10, TimeUnit.SECONDS));
            // Gives the client a second to receive the half that was sent before its activity goes
            // away.
            Thread.sleep(1000);
            first.destroy();
            // A second init from a new activity while the first download still hangs. Releasing
            // the latch next makes that first download fail.
            CloudDatabaseHelper.INSTANCE.init(Robolectric.buildActivity(FragmentActivity.class).setup().get());
            drop.countDown();
            // The test passes only if a whole database appears within 10 s, and not the
            // half-written file.
            TestUtil.idleUntil(() -> !CloudDatabaseHelper.INSTANCE.searchCity(app, "London").isEmpty(), 10000);
        } finally {
            // Released again in case an earlier step threw, so the handler thread is not left
            // waiting. A second countDown has no effect.
            drop.countDown();
            http.stop(0);
            CloudDatabaseHelper.INSTANCE.close();
        }
    }

    @Test
    public void comparatorPutsBetterMatchesFirst() {
        List<City> cities = new ArrayList<>(List.of(city("Berlin", "DE"), city("Paris", "FR"),
                city("Parisville", "US"), city("Cologne", "DE"), city("Deauville", "FR"), city("paris", "US")));
        // The spaces and the capital in " De " show the query is trimmed and compared without
        // case. Deauville, whose name starts with it, comes first, then the DE cities, then the
        // rest in name order ignoring case.
        cities.sort(new LocationDbHelper.CityComparator(" De "));
        assertEquals(List.of("Deauville/FR", "Berlin/DE", "Cologne/DE", "Paris/FR", "paris/US", "Parisville/US"), names(cities));
        cities.sort(new LocationDbHelper.CityComparator("paris"));
        // The exact name match ranks above the longer name that only starts with the query.
        assertEquals("Paris/FR", names(cities).get(0));
        assertEquals("Parisville/US", names(cities).get(2));
    }
}
