/*
 * Walks the launcher through its main screens and saves a PNG of each, with the view tree printed
 * after it. Eight launchable apps are installed first. The city, news, trends and theme store
 * addresses are then pointed at local servers on loopback, all before the Launcher is built so
 * that its first loads read them. After that the home screen, left page, lock screen, news panes,
 * store, theme detail and search are each reached the way a user or the system would. An activity
 * that a click only asks for is then built from the intent taken by next. The news server stays up
 * until newsPanes has run.
 */
package com.welrovan.smart.android;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.welrovan.smart.android.news.BaseNewsLayout;
import com.welrovan.smart.android.news.IOnNewsLayoutListener;
import com.welrovan.smart.android.news.NewsLayout;
import com.welrovan.smart.android.news.NewsListLayout;
import com.welrovan.smart.android.news.R;
import com.welrovan.smart.android.news.api.NewsApiRepository;
import com.welrovan.smart.android.news.trends.TrendsApi;
import com.welrovan.smart.android.news.vm.FeedViewModel;
import com.welrovan.smart.android.news.tbl.api.TblRepository;

import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.weather.util.GameZopUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageInfo;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welrovan.smart.android.screenlock.LockScreenActivity;
import com.welrovan.smart.android.settings.ui.SearchThemesActivity;
import com.welrovan.smart.android.settings.ui.ThemeDetailActivity;
import com.welrovan.smart.android.settings.ui.ThemesActivity;
import com.welrovan.smart.android.screenlock.NLService;
import com.welrovan.smart.android.screenlock.ScreenRecieverService;
import com.welrovan.smart.android.weather.util.CloudDatabaseHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import stubs.server.CitiesServer;
import stubs.server.NewsServer;
import stubs.server.TrendsServer;

/**
 * The start: does the host's part under Robolectric. Starts the Launcher through the Android
 * lifecycle, runs the main looper, writes target/screens/launcher.png and prints the views on screen.
 * Run with `mvn -B -Pstart test`; the plain test command leaves it out (not a *Test class).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartDriver {
    /**
     * The pixel size that every capture, and the news pane, is measured and laid out at.
     */
    static final int W = 1080, H = 1920;

    @Test
    public void start() throws Exception {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // the apps a device would have
        for (String name : new String[]{"Camera", "Clock", "Gallery", "Mail", "Maps", "Music", "Phone", "Browser"}) {
            // Package names are the lowercased labels under com.example, e.g. "Camera" becomes
            // com.example.camera.
            TestApps.install(app, "com.example." + name.toLowerCase(), name);
        }
        // the replacement server for the city database download, on loopback
        app.getSharedPreferences(CloudDatabaseHelper.PREFS, 0).edit()
                .putString(CloudDatabaseHelper.KEY_DB_URL, new CitiesServer("stubs/server/data").start(0)).commit();
        // the replacement servers on loopback, and the settings that point the app at them
        NewsServer news = new NewsServer("stubs/server/data");
        // The return value is not used; the two API addresses are read from the server after it
        // has started.
        news.start(0);
        // Both API addresses go into the same preferences file, which newsPanes later also uses
        // for the trends address.
        app.getSharedPreferences(NewsApiRepository.PREFS, 0).edit()
                .putString(NewsApiRepository.KEY_API_URL, news.newsApiUrl())
                .putString(TblRepository.KEY_API_URL, news.tblApiUrl()).commit();
        // the theme store's hosts: the replacement server on loopback
        BuildConfig.DY_DOMAIN = stubs.server.ThemesServer.get().base();
        // GameZop's address: loopback (no replacement serves its pictures; they fail to load)
        AppSettings.get(app).setString(GameZopUtils.KEY_URL, "http://127.0.0.1:9/");
        // setup() takes the activity through create, start, resume and becoming visible.
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        // Runs the work that startup posted to the main thread before the first wait begins.
        shadowOf(getMainLooper()).idle();
        // Polls up to 20 s for the city database download: the search for "London" stays empty
        // until the data has arrived.
        TestUtil.idleUntil(() -> !CloudDatabaseHelper.INSTANCE.searchCity(app, "London").isEmpty(), 20000);
        // Searches again only to print how many cities matched.
        System.out.println("city database downloaded: " + CloudDatabaseHelper.INSTANCE.searchCity(app, "London").size() + " cities match \"London\"");
        // The decor view captures the whole window, not only the content.
        screenshot(launcher.getWindow().getDecorView(), "launcher");

        // the left page as a swipe from the home page shows it, switched from the news to the game
        launcher.getWorkspace().snapToPage(Workspace.LEFT_PAGE);
        // Lets the page switch settle before the game button is looked up and clicked.
        shadowOf(getMainLooper()).idle();
        launcher.findViewById(R.id.fab_to_game).performClick();
        ViewGroup strip = launcher.findViewById(R.id.recyclerView);
        // the themes strip, with its pictures
        TestUtil.idleUntil(() -> strip.getChildCount() > 0 && java.util.stream.IntStream.range(0, strip.getChildCount()).allMatch(
                i -> ((android.widget.ImageView) strip.getChildAt(i).findViewById(R.id.im_theme_thumb)).getDrawable() != null), 20000);
        // Moves the main looper's clock on by one second, so work posted with a delay after the
        // thumbnails loaded runs before the capture.
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        screenshot(launcher.getWindow().getDecorView(), "left_page");
        // Back to the home page, where the Themes shortcut is clicked later on.
        launcher.getWorkspace().snapToPage(Workspace.HOME_PAGE);

        // the system's part for the lock screen: it starts the services, binds the notification
        // listener with one notification, and turns the screen on
        Robolectric.buildService(ScreenRecieverService.class).create();
        // Connected by hand below, then given one active notification that the lock screen can
        // show.
        NLService listener = Robolectric.buildService(NLService.class).create().get();
        listener.onListenerConnected();
        Notification n = new Notification.Builder(app, "mail").setSmallIcon(android.R.drawable.star_on)
                .setContentTitle("Anna").setContentText("Lunch at one?").build();
        shadowOf(listener).addActiveNotification("com.example.mail", 1, n);
        // The screen-on broadcast reaches the receiver set up by the service created above. After
        // the idle, the activity it asked for is taken from the application's started-activity
        // queue.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(getMainLooper()).idle();
        Intent lock = shadowOf(app).getNextStartedActivity();
        // The lock screen is built from the recorded intent, so it receives whatever that intent
        // carries.
        screenshot(Robolectric.buildActivity(LockScreenActivity.class, lock).setup().get().getWindow().getDecorView(), "lockscreen");
        // Runs while the news server is still up; it is stopped right after.
        newsPanes(app, news);
        news.stop();

        // the theme store, reached from the home screen's Themes icon
        launcher.findViewById(R.id.shortcut_themes).performClick();
        // next skips any earlier intents still queued on the application.
        ThemesActivity store = Robolectric.buildActivity(ThemesActivity.class, next(app, ThemesActivity.class)).setup().get();
        // Waits up to 30 s until the progress view is gone and the store has more than three
        // sections.
        TestUtil.idleUntil(() -> store.findViewById(R.id.dy_progress).getVisibility() == View.GONE
                && store.getThemesAdapter().getSections().size() > 3, 30000);
        screenshot(store.getWindow().getDecorView(), "store");
        // a theme of the top section: its detail, downloaded and applied
        RecyclerView list = store.findViewById(R.id.dy_list);
        // findViewHolderForAdapterPosition only finds bound rows. The capture at 1080 by 1920 just
        // before has laid the list out.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        ThemeDetailActivity detail = Robolectric.buildActivity(ThemeDetailActivity.class, next(app, ThemeDetailActivity.class)).setup().get();
        // One button serves both steps: the first click downloads, the text turns to "Apply" when
        // the download is done, and the second click applies the theme.
        TextView action = detail.findViewById(R.id.dy_action);
        action.performClick();
        TestUtil.idleUntil(() -> action.getText().toString().equals("Apply"), 30000);
        action.performClick();
        // Runs the main-thread work of applying the theme, so the launcher's capture below shows
        // it themed.
        shadowOf(getMainLooper()).idle();
        screenshot(detail.getWindow().getDecorView(), "theme_detail");
        screenshot(launcher.getWindow().getDecorView(), "launcher_themed");
        // the store's search
        store.findViewById(R.id.btn_search).performClick();
        SearchThemesActivity search = Robolectric.buildActivity(SearchThemesActivity.class, next(app, SearchThemesActivity.class)).setup().get();
        ((TextView) search.findViewById(R.id.search_query)).setText("o");
        // This btn_search is looked up in the search activity, not the store.
        search.findViewById(R.id.btn_search).performClick();
        RecyclerView results = search.findViewById(R.id.dy_list);
        // The search with "o" must return more than two results within 30 s.
        TestUtil.idleUntil(() -> results.getAdapter().getItemCount() > 2, 30000);
        screenshot(search.getWindow().getDecorView(), "search");
    }

    /** The screen the app started last of the given class. */
    static Intent next(android.app.Application app, Class<?> activity) {
        // Drains the queue in order: each intent before the match is consumed and lost. If the
        // queue runs out, the AssertionError below is thrown.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(activity.getName())) return intent;
        }
        throw new AssertionError(activity.getName() + " was not started");
    }

    /**
     * The left page's news panes, each in a plain activity so that both countries' panes are shown:
     * for "IN" the news list (target/screens/news_list.png), elsewhere the trending list over the
     * Taboola unit (news_trending.png), with the trends server on loopback.
     */
    static void newsPanes(android.app.Application app, NewsServer news) throws Exception {
        // A second local server, for trending topics; it stays up for both countries and is
        // stopped at the end.
        TrendsServer trends = new TrendsServer("stubs/server/data");
        // The trends address goes into the same preferences file as the news addresses.
        app.getSharedPreferences(NewsApiRepository.PREFS, 0).edit().putString(TrendsApi.KEY_API_URL, trends.start(0)).commit();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        // Gives the shadowed WebView a current provider package.
        ShadowWebView.setCurrentWebViewPackage(webView);
        // The country code in force before, restored at the end; if it was unset this is null, and
        // putString with null removes the key again.
        String countryBefore = app.getSharedPreferences("GameZop", 0).getString("countryCode", null);
        for (String country : new String[]{"IN", "US"}) {
            // The news server's country field and the app's country code preference are set
            // together for each pass.
            news.country = country;
            app.getSharedPreferences("GameZop", 0).edit().putString("countryCode", country).commit();
            // A bare FragmentActivity hosts the pane, and its ViewModelStore is what FeedViewModel
            // is scoped to below.
            FragmentActivity ac = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            // "IN" gets the news list pane; every other country gets the trending pane.
            BaseNewsLayout pane = country.equals("IN") ? new NewsListLayout(ac) : new NewsLayout(ac);
            ac.setContentView(pane);
            // Every callback is a no-op, except that isProInstalled answers false.
            pane.create(ac, new IOnNewsLayoutListener() {
                public void onSwithToGameClicked() {}
                public boolean isProInstalled() { return false; }
                public void onSearchClicked() {}
                public void onSearchSetting() {}
                public String adUnitId() { return "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"; }
            });
            FeedViewModel vm = new ViewModelProvider(ac).get(FeedViewModel.class);
            // For "IN" the first feed load must finish before the pane is shown.
            if (country.equals("IN")) TestUtil.idleUntil(() -> Boolean.FALSE.equals(vm.getLoading().getValue()), 30000);
            pane.onShow(true, () -> {});
            ViewGroup list = pane.findViewById(R.id.trending_list);
            // Waits up to 30 s for the trending list to have rows; for "IN" it also waits for
            // loading to end and a non-empty second list.
            TestUtil.idleUntil(() -> list != null && list.getChildCount() > 0 && (!country.equals("IN")
                    || Boolean.FALSE.equals(vm.getLoading().getValue()) && !vm.getTblList().getValue().isEmpty()), 30000);
            // laid out at the screen's size first, so the list fills it
            View root = ac.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(W, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(H, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, W, H);
            shadowOf(getMainLooper()).idle();
            // screenshot measures and lays out again at the same size before drawing.
            screenshot(root, country.equals("IN") ? "news_list" : "news_trending");
        }
        trends.stop();
        // Puts back the country code saved before the loop.
        app.getSharedPreferences("GameZop", 0).edit().putString("countryCode", countryBefore).commit();
    }

    static void screenshot(View root, String name) throws Exception {
        // EXACTLY forces 1080 by 1920 whatever size the view would choose, so every PNG has the
        // same dimensions.
        root.measure(View.MeasureSpec.makeMeasureSpec(W, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(H, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, W, H);
        Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The system property screens.dir overrides the output directory; without it, files go to
        // target/screens.
        File out = new File(System.getProperty("screens.dir", "target/screens"), name + ".png");
        // Creates the directory on first use; an existing one is left as it is.
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            // PNG is lossless, so Android ignores the quality argument.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("screen " + name + ": " + out);
        print(root, "");
    }

    /**
     * A view that is INVISIBLE or GONE is skipped together with its whole subtree.
     */
    static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        // Only ids that name a resource have an entry name; an id made at runtime would make
        // getResourceEntryName throw Resources.NotFoundException.
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        // Also matches TextView subclasses such as Button and EditText.
        String text = view instanceof android.widget.TextView ? " \"" + ((android.widget.TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Each level adds two spaces, e.g. a child of the root prints with "  " in front.
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }
}
