package com.welrovan.smart.android.snakegame;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.welrovan.smart.android.common.ExtensionKt;

import java.util.ArrayDeque;
import java.util.Random;

/**
 * The snake game board: a grid in the theme's game colours with the snake, steered by the
 * direction buttons, and an apple that grows it by one and scores a point. Hitting a wall or
 * itself ends the game; the best score is kept across runs.
 */
public class GameView extends View {

    public interface IScoreUpdateListener {
        void onScoreUpdate(long score);

        void onBestScoreUpdate(long score, boolean isBestScore);

        void onStateChange(STATE state);
    }

    /**
     * The grid is always 16 cells wide, and the snake moves once every 200 ms.
     */
    static final int COLUMNS = 16;
    static final long STEP_MS = 200;
    /**
     * These index DX and DY. Opposite directions differ by 2, which turn relies on.
     */
    private static final int LEFT = 0, UP = 1, RIGHT = 2, DOWN = 3;
    private static final int[] DX = {-1, 0, 1, 0}, DY = {0, -1, 0, 1};

    /**
     * Fixed at construction from the screen size.
     */
    final int mCell, mRows;
    /** The snake's cells, head first. */
    final ArrayDeque<Point> snake = new ArrayDeque<>();
    Point apple;
    private int mDirection, mNextDirection;
    private STATE mState = STATE.INIT;
    private long mScore, mBest;
    private GameColor mColor = new GameColor();
    private IScoreUpdateListener mListener;
    private final Random mRandom = new Random();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private final SharedPreferences mPrefs;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mStep = this::step;

    public GameView(Context context) {
        this(context, null);
    }

    public GameView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The board fills the screen's width and the height left above the controls (215 dp) and
        // the system bars.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Integer division leaves up to 15 pixels unused on the right. For example, 1080 px / 16
        // gives 67 px cells.
        mCell = dm.widthPixels / COLUMNS;
        // The id is 0 when the platform has no such dimension, and no bar is then subtracted.
        int id = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        int free = dm.heightPixels - Math.round(215 * dm.density) - ExtensionKt.getStatusBarHeight(context)
                - (id > 0 ? getResources().getDimensionPixelSize(id) : 0);
        // At least 8 rows, even when little height is free. For example, 1551 px free with 67 px
        // cells gives 23 rows.
        mRows = Math.max(COLUMNS / 2, free / mCell);
        mPrefs = context.getSharedPreferences("snake_game", Context.MODE_PRIVATE);
        mBest = mPrefs.getLong("best_score", 0);
        newGame();
    }

    public int getmyWidth() {
        return mCell * COLUMNS;
    }

    public int getmyHeight() {
        return mCell * mRows;
    }

    public long getscore() {
        return mScore;
    }

    public long getHightscore() {
        return mBest;
    }

    public void setIScoreUpdateListener(IScoreUpdateListener listener) {
        mListener = listener;
    }

    public void setGameColor(GameColor color) {
        mColor = color;
        invalidate();
    }

    public boolean isRunningOrStarting() {
        return mState == STATE.RUNNING || mState == STATE.STARTING;
    }

    // Named after the swipe each button stands for: a right-to-left swipe turns the snake left.
    public void right2left(View v) {
        turn(LEFT);
    }

    public void left2right(View v) {
        turn(RIGHT);
    }

    public void bottom2top(View v) {
        turn(UP);
    }

    public void top2bottom(View v) {
        turn(DOWN);
    }

    /** The snake cannot turn back onto itself: the way it came from is ignored. */
    private void turn(int direction) {
        // For example, while moving RIGHT (2), LEFT (0) is ignored because (2 + 2) % 4 = 0. The
        // check is against the direction last moved, so a pending turn can be replaced but never
        // by a reversal.
        if (direction != (mDirection + 2) % 4) mNextDirection = direction;
    }

    /** Pauses a running game, resumes a paused one, otherwise starts a new one. */
    public void onPlayButton() {
        if (isRunningOrStarting()) pause();
        else if (mState == STATE.PAUSED) start();
        else restart();
    }

    public void restart() {
        // A pending step is dropped so that two step loops never run at once.
        mHandler.removeCallbacks(mStep);
        newGame();
        if (mListener != null) {
            mListener.onScoreUpdate(0);
            mListener.onBestScoreUpdate(mBest, false);
        }
        setState(STATE.INIT);
        start();
    }

    public void pause() {
        // Only a running or starting game pauses; a finished game stays OVER.
        if (!isRunningOrStarting()) return;
        mHandler.removeCallbacks(mStep);
        setState(STATE.PAUSED);
    }

    /** The page went out of view: a running game pauses. */
    public void onHide() {
        pause();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // The game pauses whenever the window stops being visible.
        if (visibility != VISIBLE) pause();
    }

    private void newGame() {
        snake.clear();
        // Three cells on the middle row, with the head at x = 3, facing right so the first move is
        // free.
        for (int x = 3; x >= 1; x--) snake.add(new Point(x, mRows / 2));
        mDirection = mNextDirection = RIGHT;
        mScore = 0;
        placeApple();
    }

    private void placeApple() {
        apple = null;
        // Stops once the snake fills the board; the apple then stays null and nothing can be
        // eaten. The search for a free cell is random, so it takes longer as the snake grows.
        while (apple == null && snake.size() < COLUMNS * mRows) {
            Point p = new Point(mRandom.nextInt(COLUMNS), mRandom.nextInt(mRows));
            if (!snake.contains(p)) apple = p;
        }
    }

    private void start() {
        setState(STATE.STARTING);
        // The first move comes one step after starting, and step turns STARTING into RUNNING.
        mHandler.postDelayed(mStep, STEP_MS);
    }

    private void setState(STATE state) {
        mState = state;
        invalidate();
        if (mListener != null) mListener.onStateChange(state);
    }

    /** One move: the head goes a cell on; the tail follows unless the apple was eaten. */
    private void step() {
        if (mState == STATE.STARTING) setState(STATE.RUNNING);
        // Turns take effect only here, once per step.
        mDirection = mNextDirection;
        Point head = snake.getFirst();
        Point next = new Point(head.x + DX[mDirection], head.y + DY[mDirection]);
        boolean eats = next.equals(apple);
        // the tail's cell is free by the time the head gets there, unless the snake grows
        boolean bites = snake.contains(next) && (eats || !next.equals(snake.getLast()));
        // Leaving the grid or biting itself ends the game without a move. No further step is
        // posted, so the loop stops.
        if (next.x < 0 || next.y < 0 || next.x >= COLUMNS || next.y >= mRows || bites) {
            setState(STATE.OVER);
            return;
        }
        // The head is added before the tail goes, so the snake grows by one only when it eats.
        snake.addFirst(next);
        if (eats) {
            mScore++;
            if (mListener != null) mListener.onScoreUpdate(mScore);
            // The best score is saved as soon as it is beaten, not at game over.
            if (mScore > mBest) {
                mBest = mScore;
                mPrefs.edit().putLong("best_score", mBest).apply();
                if (mListener != null) mListener.onBestScoreUpdate(mBest, true);
            }
            // Placed after the head is added, so the new apple cannot land on it.
            placeApple();
        } else {
            snake.removeLast();
        }
        invalidate();
        // Each step schedules the next one; pause and restart end the chain by removing mStep.
        mHandler.postDelayed(mStep, STEP_MS);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(mColor.colorbgGame);
        mPaint.setStrokeWidth(1);
        mPaint.setColor(mColor.colorBorder2);
        // Only the inner grid lines are drawn here; the outer border is the thicker stroke below,
        // a sixth of a cell wide.
        for (int x = 1; x < COLUMNS; x++) canvas.drawLine(x * mCell, 0, x * mCell, getmyHeight(), mPaint);
        for (int y = 1; y < mRows; y++) canvas.drawLine(0, y * mCell, getmyWidth(), y * mCell, mPaint);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mCell / 6f);
        mPaint.setColor(mColor.colorBorder1);
        canvas.drawRect(0, 0, getmyWidth(), getmyHeight(), mPaint);
        mPaint.setStyle(Paint.Style.FILL);
        if (apple != null) {
            mPaint.setColor(mColor.colorApple);
            // A circle of radius 0.4 cell at the centre of the apple's cell.
            canvas.drawCircle((apple.x + .5f) * mCell, (apple.y + .5f) * mCell, mCell * .4f, mPaint);
        }
        int i = 0;
        for (Point p : snake) {
            // Inset by 1 px on each side, so neighbouring segments show a gap.
            mRect.set(p.x * mCell + 1, p.y * mCell + 1, (p.x + 1) * mCell - 1, (p.y + 1) * mCell - 1);
            if (i == 0 && mColor.snakeFace != null) {
                canvas.drawBitmap(mColor.snakeFace, null, mRect, mPaint);
            } else {
                // Segments alternate colours by position, counting the head as 0.
                mPaint.setColor(i % 2 == 0 ? mColor.colorSnake1 : mColor.colorSnake2);
                canvas.drawRoundRect(mRect, mCell / 4f, mCell / 4f, mPaint);
            }
            i++;
        }
    }
}
