/*
 * Debounces clicks by comparing each call's time with the previous call's time, which one static
 * field holds for every caller.
 */
package app.wifi;

/**
 * 判断两次点击间隔是否过短
 */
public final class FastClickGuard {
    private static long lastClickTime = 0L;
    public static final FastClickGuard INSTANCE = new FastClickGuard();

    public static boolean isFastClick() {
        return INSTANCE.isFastClickWithin(500L);
    }


    /**
     * Every call records the current time, whether or not it reports a fast click, so a run of
     * rapid taps keeps reporting true. Calls at 1000 and 1300 ms with a 500 ms interval give true.
     * An elapsed time of zero or less, such as a same-millisecond call, gives false.
     */
    public final boolean isFastClickWithin(long intervalMillis) {
        long currentTimeMillis = System.currentTimeMillis();
        long elapsed = currentTimeMillis - lastClickTime;
        if (0 < elapsed && elapsed < intervalMillis) {
            lastClickTime = currentTimeMillis;
            return true;
        }
        lastClickTime = currentTimeMillis;
        return false;
    }

    private FastClickGuard() {
    }
}
