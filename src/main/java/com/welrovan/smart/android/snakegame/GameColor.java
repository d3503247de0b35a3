package com.welrovan.smart.android.snakegame;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * The snake game's colours and snake faces; a theme pack overrides them through its game_ keys.
 */
public class GameColor {
    /**
     * ARGB defaults, used until a theme pack sets its own.
     */
    public int colorbgGame = 0xFF1B2631;
    public int colorApple = 0xFFE53935;
    public int colorBorder1 = 0xFF34495E;
    public int colorBorder2 = 0xFF2C3E50;
    public int colorBooster = 0xFFFFC107;
    public int colorSnakeShield1 = 0xFF00BCD4;
    public int colorSnakeShield2 = 0xFF0097A7;
    public int colorSnake1 = 0xFF8BC34A;
    public int colorSnake2 = 0xFF689F38;
    public int colorController = Color.WHITE;
    public int colorStatusBar = 0xFF17202A;
    /**
     * Null means no face, and the head is drawn as a plain cell.
     */
    public Bitmap snakeFace;
    public Bitmap snakeFaceShild;
}
