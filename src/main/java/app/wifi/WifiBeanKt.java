/*
 * Builds WifiBean objects either from a scan result or from the info of the current connection.
 * Both paths call initIds on the new bean before returning it. The two paths fill different
 * constructor slots, so beans from the two sources are not interchangeable field for field.
 */
package app.wifi;

import android.annotation.SuppressLint;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Build;

import app.wifi.model.WifiBean;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class WifiBeanKt {
    /**
     * Builds a bean from a scan result with its encryption type from WifiHelper.securityType.
     */
    public final static WifiBean toWifiBean(ScanResult scanResult) {
        Intrinsics.checkNotNullParameter(scanResult, "scanResult");
        // Where the info path passes the MAC address and link speed, this path passes the BSSID a
        // second time and null. It also adds the security type and the capabilities string.
        WifiBean wifiBeans = new WifiBean(scanResult.SSID, scanResult.BSSID, scanResult.level, scanResult.BSSID, null, WifiHelper.INSTANCE.securityType(scanResult), scanResult.capabilities, 0, null, null, false, null);
         // initIds has to run on the finished bean before it is handed out.
         wifiBeans.initIds();
        return wifiBeans;
    }

    /**
     * 获取当前wifi
     */
    @SuppressLint("HardwareIds")
    public final static WifiBean toWifiBeanFromInfo(WifiInfo wifiInfo) {
        Intrinsics.checkNotNullParameter(wifiInfo, "wifiInfo");
        try {
            String ssid = wifiInfo.getSSID();
            // Strips one pair of surrounding double quotes, so "\"Home\"" becomes Home. A lone
            // quote character passes both tests, and then substring(1, 0) throws and the catch
            // below returns null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && ssid != null && StringsKt.startsWith(ssid, "\"", false) && StringsKt.endsWith(ssid, "\"", false)) {
                ssid = ssid.substring(1, ssid.length() - 1);
            }
            // The value 1 in this position differs from the 0 used for scan results.
            WifiBean wifiBeans = new WifiBean(ssid, wifiInfo.getBSSID(), wifiInfo.getRssi(), wifiInfo.getMacAddress(), wifiInfo.getLinkSpeed(), null, null, 1, null, null, false, null);
            wifiBeans.initIds();
            return wifiBeans;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
