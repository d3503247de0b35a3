package com.welrovan.smart.android.snakegame;

/**
 * The snake game's states: INIT when a new game is set up, STARTING until its first step, then
 * RUNNING; PAUSED and OVER stop it.
 */
public enum STATE {
    /**
     * Nothing shown here reads these by ordinal, so the order itself enforces no rule.
     */
    INIT, STARTING, RUNNING, PAUSED, OVER
}
