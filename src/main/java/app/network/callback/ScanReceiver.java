/*
 * Turns Wi-Fi broadcasts into analytics events. A scan-results broadcast logs whether the results
 * were updated, and a Wi-Fi state change logs the new state as an integer.
 */
package app.network.callback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;

import app.wifi.analytics.Analytics;
import kotlin.jvm.internal.Intrinsics;

public final class ScanReceiver extends BroadcastReceiver {

    private static final String EVENT_WIFI_SCAN_RESULTS = "wifi_1";
    private static final String EVENT_WIFI_STATE_CHANGED = "wifi_2";

    @Override public void onReceive(Context context, Intent intent) {
        // Starts as true so that below API 23, where the updated-results extra is not read, every
        // scan broadcast logs success.
        boolean success = true;
        String action = intent == null ? null : intent.getAction();
        if (Intrinsics.areEqual(action, WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // A missing extra reads as false, so it is logged as a failed update.
                success = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false);
            }

            Analytics.logFlag(EVENT_WIFI_SCAN_RESULTS, success);
        } else if (Intrinsics.areEqual(intent != null ? intent.getAction() : null, WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            // Logs 0 when the state extra is absent.
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
            Analytics.logValue(EVENT_WIFI_STATE_CHANGED, wifiState);
        }
    }

}
