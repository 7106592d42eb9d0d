package com.selratia.assil_new;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the UI thread every half second between start() and stop(), e.g. to blink a label. */
public class BlinkController {

    private static final long INTERVAL = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL);
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking; a second start does not add a second timer. */
    public void start() {
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
