/*
 * Repeats a callback on the main thread: the wrapper built in the constructor runs the tick and
 * then reposts itself, so it keeps going until stop() removes the pending post.
 */
package com.ixlerel.dev2092.app54522;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main looper every half second from start() until stop(). */
public class BlinkController {
    private static final long PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loop;

    public BlinkController(final Runnable tick) {
        loop = new Runnable() {
            @Override
            public void run() {
                tick.run();
                handler.postDelayed(this, PERIOD_MS);
            }
        };
    }

    public void start() {
        // Clears any pending post first, so calling start() twice does not run two loops.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, PERIOD_MS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
