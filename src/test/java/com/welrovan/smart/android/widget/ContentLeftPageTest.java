/*
 * Checks which pane the launcher's left page shows, game or news, and whether the button that
 * switches to news is visible. leftPage stores a mode's ordinal under "_pref_left_mode", builds a
 * Launcher, snaps to the left page and returns the page once the looper has run a second.
 * assertShows compares the current mode, the visibility of both panes and the news button.
 * Individual tests take the network away, mark the pro app installed or point the theme domain at
 * a local server before the page is built.
 */
package com.welrovan.smart.android.widget;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.welrovan.smart.android.BuildConfig;
import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.LauncherApplication;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.Workspace;
import com.welrovan.smart.android.news.DummyNewsFeed;
import com.welrovan.smart.android.TestUtil;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.ui.ThemesActivity;
import com.welrovan.smart.android.snakegame.GameView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import stubs.server.ThemesServer;

/** Which pane the left page shows: the stored mode, when the network and the pro app allow news. */
@RunWith(RobolectricTestRunner.class)
public class ContentLeftPageTest {

    @After
    public void notPro() {
        // A static flag: without this reset, one test's pro state would carry into the next.
        LauncherApplication.isProInstalled = false;
    }

    static ContentLeftPage leftPage(ContentLeftPage.MODE stored) {
        // Written before the Launcher is built, so the page finds this mode when it is created.
        AppSettings.get().setInt("_pref_left_mode", stored.ordinal());
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        launcher.getWorkspace().snapToPage(Workspace.LEFT_PAGE);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The page is the first child of the left_page container.
        return (ContentLeftPage) ((android.view.ViewGroup) launcher.findViewById(R.id.left_page)).getChildAt(0);
    }

    static void assertShows(ContentLeftPage page, ContentLeftPage.MODE mode, int fab) {
        // The news pane is whatever view sits first inside frame_news_parent.
        View game = page.findViewById(R.id.game_root), news = ((android.view.ViewGroup) page.findViewById(R.id.frame_news_parent)).getChildAt(0);
        assertEquals(mode, page.getCurrentMode());
        // Exactly one pane is visible: the game in GAME mode, the news in NEWS mode.
        assertEquals(mode == ContentLeftPage.MODE.GAME ? View.VISIBLE : View.GONE, game.getVisibility());
        assertEquals(mode == ContentLeftPage.MODE.NEWS ? View.VISIBLE : View.GONE, news.getVisibility());
        // Passed in separately because in game mode the button is shown only when news is allowed.
        assertEquals(fab, page.findViewById(R.id.fab_to_news).getVisibility());
    }

    @Test
    public void storedModeIsShownAndTheButtonsSwitchIt() {
        ContentLeftPage page = leftPage(ContentLeftPage.MODE.GAME);
        assertShows(page, ContentLeftPage.MODE.GAME, View.VISIBLE);
        page.findViewById(R.id.fab_to_news).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertShows(page, ContentLeftPage.MODE.NEWS, View.GONE);
        // The switch is saved as the mode's ordinal, so the next launcher starts in NEWS.
        assertEquals(ContentLeftPage.MODE.NEWS.ordinal(), AppSettings.get().getInt("_pref_left_mode", -1));

        page = leftPage(ContentLeftPage.MODE.NEWS);
        assertShows(page, ContentLeftPage.MODE.NEWS, View.GONE);
        page.findViewById(R.id.fab_to_game).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertShows(page, ContentLeftPage.MODE.GAME, View.VISIBLE);
        assertEquals(ContentLeftPage.MODE.GAME.ordinal(), AppSettings.get().getInt("_pref_left_mode", -1));
    }

    @Test
    public void newsTappedAsTheGameStartsShowsTheNewsAndPausesTheGame() {
        ContentLeftPage page = leftPage(ContentLeftPage.MODE.GAME);
        GameView board = page.findViewById(R.id.game_view);
        // Starts the game, which also starts hiding the news button.
        page.findViewById(R.id.btn_pause).performClick();
        // the news button is still shrinking away when it is tapped
        assertEquals(View.VISIBLE, page.findViewById(R.id.fab_to_news).getVisibility());
        page.findViewById(R.id.fab_to_news).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ContentLeftPage.MODE.NEWS, page.getCurrentMode());
        // Switching to news mid-start leaves the game neither running nor starting.
        assertFalse(board.isRunningOrStarting());
    }

    @Test
    public void themesStripShowsPromoThemesAndOpensTheStore() throws Exception {
        // Set before the launcher is built, so the themes strip loads from the local server.
        BuildConfig.DY_DOMAIN = ThemesServer.get().base();
        ContentLeftPage page = leftPage(ContentLeftPage.MODE.GAME);
        RecyclerView strip = page.findViewById(R.id.recyclerView);
        // The strip fills in the background, so the test polls for up to 20 s.
        TestUtil.idleUntil(() -> strip.getAdapter().getItemCount() > 0, 20000);
        assertEquals(View.VISIBLE, page.findViewById(R.id.layout_themes).getVisibility());
        page.findViewById(R.id.btn_side_more).performClick();
        // The start is read from the application's shadow as the next activity it launched.
        assertEquals(ThemesActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutNetworkTheGameShowsAndNewsComesBackWithIt() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same network can be put back later in the test.
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // No active network: the page must treat news as unavailable.
        shadowOf(cm).setActiveNetworkInfo(null);
        ContentLeftPage page = leftPage(ContentLeftPage.MODE.NEWS);
        // NEWS was stored, but the game is shown and the news button stays hidden.
        assertShows(page, ContentLeftPage.MODE.GAME, View.GONE);

        shadowOf(cm).setActiveNetworkInfo(network);
        page.onHide(false);
        // Hiding and showing the page again makes it check the network once more.
        page.onShow(false, () -> {});
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertShows(page, ContentLeftPage.MODE.NEWS, View.GONE);
    }

    @Test
    public void proInstalledKeepsTheGame() {
        LauncherApplication.isProInstalled = true;
        ContentLeftPage page = leftPage(ContentLeftPage.MODE.NEWS);
        // With the pro app the stored NEWS is overridden and the news parent holds a
        // DummyNewsFeed.
        assertShows(page, ContentLeftPage.MODE.GAME, View.GONE);
        assertEquals(DummyNewsFeed.class, ((android.view.ViewGroup) page.findViewById(R.id.frame_news_parent)).getChildAt(0).getClass());
    }
}
