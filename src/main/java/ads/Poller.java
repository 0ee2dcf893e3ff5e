/*
 * Repeats a callback on a Handler: start posts the task after a delay, and after each run the task
 * reposts itself with the current interval unless the callback returned true.
 */
package ads;

import android.os.Handler;

/**
 * Runs a callback on a handler every interval ms until the callback returns true.
 */
public class Poller {

    public interface PollerCallback {

        /**
         * @return true to stop polling
         */
        boolean run();
    }

    private final Handler handler;

    private final PollerCallback callback;

    /**
     * volatile, so a setInterval from another thread is seen by the next repost.
     */
    private volatile long interval;

    private final Runnable task = new Runnable() {
        @Override
        public void run() {
            if (!callback.run()) {
                handler.postDelayed(this, interval);
            }
        }
    };

    public Poller(Handler handler, PollerCallback callback, long interval) {
        this.handler = handler;
        this.callback = callback;
        this.interval = interval;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void start(long delay) {
        // Removing any pending task first makes a second start reschedule the one chain rather
        // than run two in parallel.
        handler.removeCallbacks(task);
        handler.postDelayed(task, delay);
    }
}
