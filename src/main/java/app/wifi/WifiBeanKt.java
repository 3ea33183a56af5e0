package app.wifi;

import android.annotation.SuppressLint;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Build;

import app.wifi.model.WifiBean;

public final class WifiBeanKt {
    /**
     * Builds a bean from a scan result with signal level from WifiHelper; 3992 is the default mask
     * telling the constructor which trailing arguments to default.
     */
    public final static WifiBean toWifiBean(ScanResult wifiBean) {
        kotlin.e0.d.k.e(wifiBean, "$this$getWifiBean");
        WifiBean wifiBeans = new WifiBean(wifiBean.SSID, wifiBean.BSSID, Integer.valueOf(wifiBean.level), null, null, Integer.valueOf(WifiHelper.INSTANCE.getSignalLevel(wifiBean)), wifiBean.capabilities, 0, null, null, false, null, 3992, null);
         wifiBeans.initIds();
        return wifiBeans;
    }

    /**
     * 获取当前wifi
     */
    @SuppressLint("HardwareIds")
    public final static WifiBean toWifiBeanFromInfo(WifiInfo wifiInfo) {
        kotlin.e0.d.k.e(wifiInfo, "$this$getWifiBean");
        try {
            String ssid = wifiInfo.getSSID();
            // getSSID wraps names in double quotes on API 17 and above; only a value quoted at
            // both ends is stripped, so "\"abc\"" becomes abc.
            if (Build.VERSION.SDK_INT >= 17 && ssid != null && kotlin.k0.k.H(ssid, "\"", false, 2, null) && kotlin.k0.k.t(ssid, "\"", false, 2, null)) {
                ssid = ssid.substring(1, ssid.length() - 1);
                kotlin.e0.d.k.d(ssid, "(this as java.lang.Strin\u2026ing(startIndex, endIndex)");
            }
            // The value 1 in this position differs from the 0 used for scan results; 3936 is the
            // default mask for the nulls after it.
            WifiBean wifiBeans = new WifiBean(ssid, wifiInfo.getBSSID(), Integer.valueOf(wifiInfo.getRssi()), wifiInfo.getMacAddress(), Integer.valueOf(wifiInfo.getLinkSpeed()), null, null, 1, null, null, false, null, 3936, null);
            wifiBeans.initIds();
            return wifiBeans;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
