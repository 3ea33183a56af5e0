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
    public final static WifiBean toWifiBean(ScanResult wifiBean) {
        Intrinsics.checkNotNullParameter(wifiBean, "$this$getWifiBean");
        WifiBean wifiBeans = new WifiBean(wifiBean.SSID, wifiBean.BSSID, Integer.valueOf(wifiBean.level), wifiBean.BSSID, null, Integer.valueOf(WifiHelper.INSTANCE.securityType(wifiBean)), wifiBean.capabilities, 0, null, null, false, null);
         wifiBeans.initIds();
        return wifiBeans;
    }

    /**
     * 获取当前wifi
     */
    @SuppressLint("HardwareIds")
    public final static WifiBean toWifiBeanFromInfo(WifiInfo wifiInfo) {
        Intrinsics.checkNotNullParameter(wifiInfo, "$this$getWifiBean");
        try {
            String ssid = wifiInfo.getSSID();
            // getSSID wraps names in double quotes on API 17 and above; only a value quoted at
            // both ends is stripped, so "\"abc\"" becomes abc.
            if (Build.VERSION.SDK_INT >= 17 && ssid != null && StringsKt.startsWith(ssid, "\"", false) && StringsKt.endsWith(ssid, "\"", false)) {
                ssid = ssid.substring(1, ssid.length() - 1);
                Intrinsics.checkNotNullExpressionValue(ssid, "(this as java.lang.Strin\u2026ing(startIndex, endIndex)");
            }
            // The value 1 in this position differs from the 0 used for scan results.
            WifiBean wifiBeans = new WifiBean(ssid, wifiInfo.getBSSID(), Integer.valueOf(wifiInfo.getRssi()), wifiInfo.getMacAddress(), Integer.valueOf(wifiInfo.getLinkSpeed()), null, null, 1, null, null, false, null);
            wifiBeans.initIds();
            return wifiBeans;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
