/*
 * Lists the network checks, each with a string resource for its label. The status values passed to
 * the constructor and to setStatus are not stored anywhere, so resetStatus, which hands
 * WIFI_CONNECT a 1 and every other check a 0, changes nothing that can be read back.
 */
package app.wifi;

import com.lanlalix.wimycountryfi.R;

public enum WifiCheck {
    /**
     * Only WIFI_CONNECT uses the two-argument constructor, and its extra argument is dropped.
     */
    WIFI_CONNECT(R.string.is_wifi_connect, 1), INTERNET(R.string.is_network_enable), DNS(R.string.is_dns_ok), ARP(R.string.is_arp_attack), FAKE(R.string.is_fake_wifi),ENCRYPT(R.string.is_wifi_capabilities_ok) ,WPS(R.string.is_wifi_wps_ok);

    WifiCheck(int labelRes) {
        this.labelRes = labelRes;
    }

    private final int labelRes;

    WifiCheck(int labelRes, int status) {
        this.labelRes = labelRes;
    }


    public final int getLabelRes() {
        return labelRes;
    }


    public final void setStatus(int status) {
        // 状态不做记录
    }


    public static final class WifiCheckCompanion {
        private WifiCheckCompanion() {
        }

        public final void resetStatus() {
            for (WifiCheck check : WifiCheck.values()) {
                if (check == WIFI_CONNECT) {
                    check.setStatus(1);
                } else {
                    check.setStatus(0);
                }
            }
        }
    }


    public static final WifiCheckCompanion Companion = new WifiCheckCompanion();
}
