/*
 * Lists the steps of network optimisation, each paired with a string resource for its label.
 */
package app.wifi;

import com.lanlalix.wimycountryfi.R;

/**
 * 优化对象
 */
public enum WifiOptimization {
    PROGRESS_SCAN(R.string.wifi_progress_scan), ROUTER_LOAD_CHECK(R.string.router_load_check), LEVEL_CHECK(R.string.wifi_level_check),  NETWORK_DELAY(R.string.network_delay_check);

    /**
     * This is a string resource id from R, not display text.
     */
    private final int labelRes;

    WifiOptimization(int labelRes) {
        this.labelRes = labelRes;
    }

    public final int getLabelRes() {
        return labelRes;
    }
}
