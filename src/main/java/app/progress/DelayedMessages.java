/*
 * Sends an empty message to an Android Handler once, after a delay, using one java.util.Timer per
 * pair of handler and message code. The timers live in a static map. Scheduling first cancels any
 * pending timer for the same pair, so only the latest request for that pair fires.
 */
package app.progress;

import android.os.Handler;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class DelayedMessages {

    /**
     * Entries are removed only by cancelMessage, which scheduleMessage also calls first. A timer
     * that has already fired therefore stays mapped until its pair is cancelled or rescheduled.
     */
    private static Map<TimerKey, Timer> timers = new HashMap<TimerKey, Timer>();

    public static void cancelMessage(Handler handler, final int what) {
        if (handler == null) return;
        TimerKey key = new TimerKey(handler, what);
        Timer timer = timers.get(key);
        if (timer != null) {
            timer.cancel();
        }
        timers.remove(key);
    }


    public static void scheduleMessage(final Handler handler, final int what, long delay) {
        cancelMessage(handler, what);
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                if (handler != null) {
                    handler.sendEmptyMessage(what);
                }
                // Ends this timer's thread after its single run; cancelling the same timer again
                // later in cancelMessage has no further effect.
                timer.cancel();
            }

        }, delay);
        TimerKey key = new TimerKey(handler, what);
        timers.put(key, timer);
    }

    static class TimerKey {

        private final Handler handler;
        private final int what;

        public TimerKey(Handler handler, int what) {
            this.handler = handler;
            this.what = what;
        }

        // Keys match by handler identity and message code
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof TimerKey)) return false;
            TimerKey other = (TimerKey) o;
            return handler == other.handler && what == other.what;
        }

        @Override
        public int hashCode() {
            // Uses the identity hash to agree with the == test in equals; the same handler with
            // codes 1 and 2 gets hashes that differ by 1.
            return 31 * System.identityHashCode(handler) + what;
        }

    }

}
