/*
 * Holds one row of the network-check list: a WifiCheck, an integer status and an optional
 * description. Equality and hashing cover all three fields. The companion creates the starting
 * list of seven rows in enum order, with WIFI_CONNECT at status 1 and the rest at 0.
 */
package app.wifi;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class WifiCheckData {
    private String desc;
    private WifiCheck check;
    private int stats;


    /**
     * enumWifiCheck must be non-null or the check throws; desc may be null and stays null in every
     * default row.
     */
    public WifiCheckData(WifiCheck enumWifiCheck, int status, String desc) {
        Intrinsics.checkNotNullParameter(enumWifiCheck, "enumWifiCheck");
        this.check = enumWifiCheck;
        this.stats = status;
        this.desc = desc;
    }


    public final String getDesc() {
        return this.desc;
    }

    public final WifiCheck getCheck() {
        return this.check;
    }

    public final int getStats() {
        return this.stats;
    }

    /**
     * Changing stats changes equals and hashCode, so a row should not be changed while it is held
     * in a hash-based collection.
     */
    public final void setStats(int stats) {
        this.stats = stats;
    }

    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof WifiCheckData) {
                WifiCheckData wifiCheckData = (WifiCheckData) obj;
                if (Intrinsics.areEqual(this.check, wifiCheckData.check) && this.stats == wifiCheckData.stats && Intrinsics.areEqual(this.desc, wifiCheckData.desc)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public int hashCode() {
        WifiCheck enumWifiCheck = this.check;
        int descHash = 0;
        // The hash is 31 * (31 * hash(check) + stats) + hash(desc), where a null desc adds 0.
        int hashCode = (((enumWifiCheck != null ? enumWifiCheck.hashCode() : 0) * 31) + this.stats) * 31;
        String currentDesc = this.desc;
        if (currentDesc != null) {
            descHash = currentDesc.hashCode();
        }
        return hashCode + descHash;
    }

    public String toString() {
        return "WifiCheckData(enumWifiCheck=" + this.check + ", stats=" + this.stats + ", desc=" + this.desc + ")";
    }

    /**
     * When bit 4 of defaultMask is set, the desc argument is ignored and set to null. The default
     * list passes mask 4.
     */
    public WifiCheckData(WifiCheck enumWifiCheckData, int stats, String desc, int defaultMask, DefaultConstructorMarker marker) {
        this(enumWifiCheckData, stats, (defaultMask & 4) != 0 ? null : desc);
    }


    public static final class WifiCheckDataCompanion {
        private WifiCheckDataCompanion() {
        }


        /**
         * Returns a newly built mutable list on each call, so changing a row's stats does not
         * affect the next caller.
         */
        public final List<WifiCheckData> getDefaultList() {
            List<WifiCheckData> defaultList = new ArrayList<>();
            defaultList.add(new WifiCheckData(WifiCheck.WIFI_CONNECT, 1, null, 4, null));
            defaultList.add(new WifiCheckData(WifiCheck.INTERNET, 0, null, 4, null));
            defaultList.add(new WifiCheckData(WifiCheck.DNS, 0, null, 4, null));
            defaultList.add(new WifiCheckData(WifiCheck.ARP, 0, null, 4, null));
            defaultList.add(new WifiCheckData(WifiCheck.FAKE, 0, null, 4, null));
            defaultList.add(new WifiCheckData(WifiCheck.ENCRYPT, 0, null, 4, null));
            defaultList.add(new WifiCheckData(WifiCheck.WPS, 0, null, 4, null));
            return defaultList;
        }
    }


    public static final WifiCheckDataCompanion Companion = new WifiCheckDataCompanion();
}
