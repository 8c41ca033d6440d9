/*
 * Repeats a caller's Runnable on the main thread every 500 ms until stopped. The first tick comes
 * one period after start: starting at 0 gives ticks at 500, 1000, 1500 ms.
 */
package com.mivorio.dev542436.app514676;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick every 500 ms on the main thread between start() and stop(). */
public class BlinkTimer {
    private static final long PERIOD_MS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            if (running) {
                tick.run();
                handler.postDelayed(this, PERIOD_MS);
            }
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // A second start while running is ignored, so only one loop is ever queued.
        if (!running) {
            running = true;
            handler.postDelayed(loop, PERIOD_MS);
        }
    }

    public void stop() {
        // Clearing the flag and removing the queued loop means no further tick runs, and start()
        // can then begin again.
        running = false;
        handler.removeCallbacks(loop);
    }
}
