/*
 * Test helper that polls a condition while advancing Robolectric's paused main looper, so posted
 * callbacks such as DataApi's deliver get to run.
 */
package com.valvanor.ccplus;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Runs the main looper until the condition holds or six seconds pass; returns the condition. */
public class Idle {
    public static boolean until(BooleanSupplier condition) throws InterruptedException {
        // The six seconds are 200 rounds of 30 ms real sleep, which lets background threads work.
        // Looper time advances 100 ms per round, 20 s in all.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(30);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The condition is checked again after the loop, so the last round counts.
        return condition.getAsBoolean();
    }
}
