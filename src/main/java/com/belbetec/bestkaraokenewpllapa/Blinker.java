/*
 * Repeats a task on the main looper: the tick runs the task and then reposts itself 500 ms later,
 * until stop removes it.
 */
package com.belbetec.bestkaraokenewpllapa;

import android.os.Handler;
import android.os.Looper;

// Runs a task every half second on the main thread until stopped.
public class Blinker {
    private static final int INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public Blinker(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    public void start() {
        // Removing first means that calling start twice never leaves two tick chains running.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
