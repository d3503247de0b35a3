package com.welrovan.smart.android;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.function.BooleanSupplier;

public final class TestUtil {
    private TestUtil() {}

    /** Runs the (paused) main looper, advancing the fake clock, until cond holds; background threads run for real. */
    public static void idleUntil(BooleanSupplier cond, long timeoutMs) throws InterruptedException {
        // The timeout runs on the wall clock, not on the looper's fake clock.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + timeoutMs + " ms");
            // A condition already true returns at once. Each round advances the fake clock 50 ms,
            // then sleeps 5 ms of real time for background threads.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }
}
