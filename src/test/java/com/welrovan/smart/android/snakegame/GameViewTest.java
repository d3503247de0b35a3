/*
 * Drives a GameView on Robolectric's paused main looper, so the snake moves only when a test
 * advances the clock. Each test starts a game with play(), moves time on in whole game ticks with
 * steps() and reads the snake's head as the first element of its deque. The listener appends every
 * reported state, score and new best to the test's lists, so a test can check the whole sequence
 * in order. Tests also set the apple, the snake's cells and the direction directly on the view
 * between ticks.
 */
package com.welrovan.smart.android.snakegame;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameViewTest {
    final List<STATE> states = new ArrayList<>();
    /**
     * JUnit makes a new instance for each test method, so these lists start empty in every test.
     */
    final List<Long> scores = new ArrayList<>(), bests = new ArrayList<>();

    GameView play() {
        GameView view = new GameView(RuntimeEnvironment.getApplication());
        // The listener is attached before the play button is pressed, so every state is recorded
        // and the tests can expect the list to begin with INIT.
        view.setIScoreUpdateListener(new GameView.IScoreUpdateListener() {
            @Override public void onScoreUpdate(long score) { scores.add(score); }
            @Override public void onBestScoreUpdate(long score, boolean isBestScore) { if (isBestScore) bests.add(score); }
            @Override public void onStateChange(STATE state) { states.add(state); }
        });
        view.onPlayButton();
        // Set after the game starts so that the snake eats only the apples a test places in front
        // of its head.
        view.apple = new Point(0, 0);
        return view;
    }

    /**
     * Moves the looper clock on by n game ticks. For example, steps(COLUMNS) lets the head travel
     * at most COLUMNS cells.
     */
    static void steps(int n) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(GameView.STEP_MS * n));
    }

    static Point head(GameView view) {
        return view.snake.getFirst();
    }

    @Test
    public void appleGrowsTheSnakeAndTheWallEndsTheGameKeepingTheBest() {
        GameView view = play();
        Point head = head(view);
        // One cell ahead of the head, so the first tick eats it: the snake grows to four, the
        // score goes from 0 to 1, and 1 is the first best.
        view.apple = new Point(head.x + 1, head.y);
        steps(1);
        assertEquals(List.of(STATE.INIT, STATE.STARTING, STATE.RUNNING), states);
        assertEquals(4, view.snake.size());
        assertEquals(List.of(0L, 1L), scores);
        assertEquals(List.of(1L), bests);
        view.apple = new Point(0, 0);
        // COLUMNS ticks are enough to reach the right wall from any start column. The head stops
        // in the last column, COLUMNS - 1, and the game ends there.
        steps(GameView.COLUMNS);
        assertEquals(STATE.OVER, states.get(states.size() - 1));
        assertEquals(GameView.COLUMNS - 1, head(view).x);
        // A fresh view reports a best of 1, so the best outlives the view that set it.
        assertEquals(1, new GameView(RuntimeEnvironment.getApplication()).getHightscore());

        // a new game: the score starts again, the best stays and is not beaten by a lower score
        view.restart();
        assertEquals(0, view.getscore());
        view.apple = new Point(head(view).x + 1, head(view).y);
        steps(1);
        assertEquals(1, view.getscore());
        assertEquals(1, view.getHightscore());
        // The new score only equals the old best and does not beat it, so bests gets no second
        // entry.
        assertEquals(List.of(1L), bests);
    }

    @Test
    public void snakeCannotTurnBackAndDiesOnItselfButMayFollowItsTail() {
        GameView view = play();
        Point start = head(view);
        view.right2left(null); // straight back: ignored
        steps(1);
        assertEquals(new Point(start.x + 1, start.y), head(view));
        // Up is taken first. Left is still the reverse of the current rightward motion, so it is
        // dropped and the head moves from (x+1, y) to (x+1, y-1).
        view.bottom2top(null);
        view.right2left(null); // still back against the way it moves until the turn is made
        steps(1);
        assertEquals(new Point(start.x + 1, start.y - 1), head(view));

        // a ring of four: the head moves into the cell the tail leaves
        int y = view.mRows / 2;
        view.snake.clear();
        // The head is at (5, y) and the tail at (6, y). Moving right puts the head into (6, y) on
        // the same tick that the tail leaves it, so the game keeps RUNNING.
        for (Point p : new Point[]{new Point(5, y), new Point(5, y + 1), new Point(6, y + 1), new Point(6, y)}) view.snake.add(p);
        view.left2right(null);
        steps(1);
        assertEquals(new Point(6, y), head(view));
        assertEquals(STATE.RUNNING, states.get(states.size() - 1));

        // five in a row turning up, left, down: the head bites the body
        view.snake.clear();
        // The head is at (5, y) with the body running left to (1, y). Traced: up goes to (5, y-1),
        // left goes to (4, y-1), and down would enter (4, y), a body cell, so the game ends.
        for (int x = 5; x >= 1; x--) view.snake.add(new Point(x, y));
        for (Runnable turn : new Runnable[]{() -> view.bottom2top(null), () -> view.right2left(null), () -> view.top2bottom(null)}) {
            turn.run();
            steps(1);
        }
        assertEquals(STATE.OVER, states.get(states.size() - 1));
        // The fatal move is not applied: the head stays where it was before the bite.
        assertEquals(new Point(4, y - 1), head(view));
    }

    @Test
    public void playButtonPausesAndResumes() {
        GameView view = play();
        // One tick takes the game from STARTING to RUNNING before it is paused.
        steps(1);
        view.onPlayButton();
        Point paused = head(view);
        steps(5);
        assertEquals(paused, head(view));
        view.onPlayButton();
        steps(1);
        // Resuming passes through STARTING again, just as the first start did.
        assertEquals(List.of(STATE.INIT, STATE.STARTING, STATE.RUNNING, STATE.PAUSED, STATE.STARTING, STATE.RUNNING), states);
        assertEquals(paused.x + 1, head(view).x);
    }
}
