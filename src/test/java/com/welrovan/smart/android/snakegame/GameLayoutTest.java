/*
 * The test plays the game on the Launcher's left page: settings put that page in game mode and set
 * the more-games address before the Launcher is built, and the workspace then snaps to the left
 * page. Play and pause swap the button icon and hide or show the news fab. Placing the apple in
 * the snake's path raises the score, and the snake dies at the wall; restart clears the score but
 * keeps the best. Back pauses without leaving the page, and more games opens FullNewsActivity on
 * the configured address with the language added.
 */
package com.welrovan.smart.android.snakegame;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.Workspace;
import com.welrovan.smart.android.diy.ThemeHelper;
import com.welrovan.smart.android.news.FullNewsActivity;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.weather.util.GameZopUtils;
import com.welrovan.smart.android.widget.ContentLeftPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The game on the Launcher's left page, played with its buttons as a user plays it. */
@RunWith(RobolectricTestRunner.class)
public class GameLayoutTest {

    /**
     * Returns the drawable resource id that Robolectric recorded for the button's image, so play
     * and pause icons can be compared.
     */
    static int iconOf(ImageButton button) {
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void gameIsPlayedWithItsButtons() {
        // Set before the Launcher is built so the left page comes up in game mode; the setting
        // holds the mode's ordinal.
        AppSettings.get().setInt("_pref_left_mode", ContentLeftPage.MODE.GAME.ordinal());
        AppSettings.get().setString(GameZopUtils.KEY_URL, "http://127.0.0.1:8/games/");
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        launcher.getWorkspace().snapToPage(Workspace.LEFT_PAGE);
        // idle() runs the work the page snap posted to the main looper.
        shadowOf(getMainLooper()).idle();
        View fab = launcher.findViewById(R.id.fab_to_news);
        assertEquals(View.VISIBLE, fab.getVisibility());

        GameView board = launcher.findViewById(R.id.game_view);
        TextView score = launcher.findViewById(R.id.tv_score), best = launcher.findViewById(R.id.tv_best_score);
        ImageButton play = launcher.findViewById(R.id.btn_pause);
        // The game area's background is the current theme's game status bar color.
        assertEquals(ThemeHelper.get().getTheme().getGameColor().colorStatusBar,
                ((ColorDrawable) launcher.findViewById(R.id.game_parent).getBackground()).getColor());

        play.performClick();
        shadowOf(getMainLooper()).idle();
        // While running, the button shows the pause icon and the fab is hidden.
        assertEquals(R.drawable.icon_game_pause, iconOf(play));
        assertEquals(View.INVISIBLE, fab.getVisibility());
        Point start = board.snake.getFirst();
        // The apple goes one cell above the head, so one step up eats it: the head moves to y - 1,
        // and score and best both become 1.
        board.apple = new Point(start.x, start.y - 1);
        launcher.findViewById(R.id.up).performClick();
        GameViewTest.steps(1);
        assertEquals(new Point(start.x, start.y - 1), board.snake.getFirst());
        assertEquals("1", score.getText().toString());
        assertEquals("1", best.getText().toString());

        // up into the wall: game over, the fab is back
        board.apple = new Point(0, board.mRows - 1);
        // The head now stands on a row less than mRows, so mRows steps up take it into the top
        // wall.
        GameViewTest.steps(board.mRows);
        assertTrue(!board.isRunningOrStarting());
        assertEquals(R.drawable.icon_game_play, iconOf(play));
        // A stopped game shows the play icon and brings the fab back.
        assertEquals(View.VISIBLE, fab.getVisibility());

        launcher.findViewById(R.id.btn_restart).performClick();
        assertEquals("0", score.getText().toString());
        // Restart sets the score to 0 and keeps the best at 1.
        assertEquals("1", best.getText().toString());
        // the back key pauses the running game and stays
        launcher.onBackPressed();
        assertTrue(!board.isRunningOrStarting());
        // Back pauses the game and leaves the workspace on the left page.
        assertEquals(Workspace.LEFT_PAGE, launcher.getWorkspace().getCurrentPage());

        // more games: GameZop's address from the setting, in the app's full page
        View more = launcher.findViewById(R.id.btn_play_more);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        // The more-games click starts FullNewsActivity, which is then built from that intent.
        Intent page = shadowOf(launcher).getNextStartedActivity();
        assertEquals(FullNewsActivity.class.getName(), page.getComponent().getClassName());
        FullNewsActivity full = Robolectric.buildActivity(FullNewsActivity.class, page).setup().get();
        // The page's WebView is the first child of the activity's content view.
        WebView web = (WebView) ((ViewGroup) full.findViewById(android.R.id.content)).getChildAt(0);
        // The URL loaded is the setting's value with lang=en appended as a query.
        assertEquals("http://127.0.0.1:8/games/?lang=en", shadowOf(web).getLastLoadedUrl());
        launcher.onBackPressed(); // a paused game: back goes home
        // With the game paused, back moves the workspace to the home page.
        assertEquals(Workspace.HOME_PAGE, launcher.getWorkspace().getCurrentPage());
    }
}
