/*
 * Saves Wi-Fi passwords keyed by SSID through a StringPrefs singleton built with the name
 * "Setting".
 */
package app.wifi;

import app.settings.StringPrefs;
import kotlin.jvm.internal.Intrinsics;

/**
 * 按 ssid 保存 wifi 密码
 */
public final class WifiPasswordStore extends StringPrefs {
    public final static WifiPasswordStore INSTANCE = new WifiPasswordStore();

    private WifiPasswordStore() {
        super("Setting");
    }


    /**
     * The key is "ssid_" plus the SSID, so Home is stored under ssid_Home. A null or empty SSID is
     * skipped silently, while a null password throws.
     */
    public final void saveWifiPassword(String ssid, String wifiPassword) {
        Intrinsics.checkNotNullParameter(wifiPassword, "password");
        boolean hasSsid = true;
        if (ssid == null || ssid.length() == 0) {
            hasSsid = false;
        }
        if (hasSsid) {
            putString("ssid_" + ssid, wifiPassword);
        }
    }
}
