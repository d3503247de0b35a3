package com.welrovan.smart.android;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.welrovan.smart.android.news.api.NewsApiRepository;
import com.welrovan.smart.android.news.tbl.api.TblRepository;

import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.weather.util.GameZopUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import android.app.Notification;
import android.content.Intent;

import com.welrovan.smart.android.screenlock.LockScreenActivity;
import com.welrovan.smart.android.screenlock.NLService;
import com.welrovan.smart.android.screenlock.ScreenRecieverService;
import com.welrovan.smart.android.weather.util.CloudDatabaseHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import stubs.server.CitiesServer;
import stubs.server.NewsServer;

/**
 * The start: does the host's part under Robolectric. Starts the Launcher through the Android
 * lifecycle, runs the main looper, writes target/screens/launcher.png and prints the views on screen.
 * Run with `mvn -B -Pstart test`; the plain test command leaves it out (not a *Test class).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartDriver {
    static final int W = 1080, H = 1920;

    @Test
    public void start() throws Exception {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // the apps a device would have
        for (String name : new String[]{"Camera", "Clock", "Gallery", "Mail", "Maps", "Music", "Phone", "Browser"}) {
            TestApps.install(app, "com.example." + name.toLowerCase(), name);
        }
        // the replacement server for the city database download, on loopback
        app.getSharedPreferences(CloudDatabaseHelper.PREFS, 0).edit()
                .putString(CloudDatabaseHelper.KEY_DB_URL, new CitiesServer("stubs/server/data").start(0)).commit();
        // the replacement servers on loopback, and the settings that point the app at them
        NewsServer news = new NewsServer("stubs/server/data");
        news.start(0);
        app.getSharedPreferences(NewsApiRepository.PREFS, 0).edit()
                .putString(NewsApiRepository.KEY_API_URL, news.newsApiUrl())
                .putString(TblRepository.KEY_API_URL, news.tblApiUrl()).commit();
        // the theme store's hosts: the replacement server on loopback
        BuildConfig.DY_DOMAIN = stubs.server.ThemesServer.get().base();
        // GameZop's address: loopback (no replacement serves its pictures; they fail to load)
        AppSettings.get(app).setString(GameZopUtils.KEY_URL, "http://127.0.0.1:9/");
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        shadowOf(getMainLooper()).idle();
        TestUtil.idleUntil(() -> !CloudDatabaseHelper.INSTANCE.searchCity(app, "London").isEmpty(), 20000);
        System.out.println("city database downloaded: " + CloudDatabaseHelper.INSTANCE.searchCity(app, "London").size() + " cities match \"London\"");
        screenshot(launcher.getWindow().getDecorView(), "launcher");

        // the left page as a swipe from the home page shows it, switched from the news to the game
        launcher.getWorkspace().snapToPage(Workspace.LEFT_PAGE);
        shadowOf(getMainLooper()).idle();
        launcher.findViewById(R.id.fab_to_game).performClick();
        TestUtil.idleUntil(() -> ((androidx.recyclerview.widget.RecyclerView) launcher.findViewById(R.id.recyclerView)).getChildCount() > 0, 20000);
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        screenshot(launcher.getWindow().getDecorView(), "left_page");
        launcher.getWorkspace().snapToPage(Workspace.HOME_PAGE);

        // the system's part for the lock screen: it starts the services, binds the notification
        // listener with one notification, and turns the screen on
        Robolectric.buildService(ScreenRecieverService.class).create();
        NLService listener = Robolectric.buildService(NLService.class).create().get();
        listener.onListenerConnected();
        Notification n = new Notification.Builder(app, "mail").setSmallIcon(android.R.drawable.star_on)
                .setContentTitle("Anna").setContentText("Lunch at one?").build();
        shadowOf(listener).addActiveNotification("com.example.mail", 1, n);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(getMainLooper()).idle();
        Intent lock = shadowOf(app).getNextStartedActivity();
        screenshot(Robolectric.buildActivity(LockScreenActivity.class, lock).setup().get().getWindow().getDecorView(), "lockscreen");
        news.stop();
    }

    static void screenshot(View root, String name) throws Exception {
        root.measure(View.MeasureSpec.makeMeasureSpec(W, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(H, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, W, H);
        Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("screens.dir", "target/screens"), name + ".png");
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("screen " + name + ": " + out);
        print(root, "");
    }

    static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof android.widget.TextView ? " \"" + ((android.widget.TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }
}
