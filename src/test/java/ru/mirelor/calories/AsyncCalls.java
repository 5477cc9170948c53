package ru.mirelor.calories;

import android.os.Looper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's HTTP calls answer on the main looper from other threads. A test that ends with a call
 * still under way lets its answer reach the next test, before that test's app exists: tests that
 * talk to the stand-in server let the calls settle before it stops.
 */
public final class AsyncCalls {
    private AsyncCalls() {
    }

    public static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
