/*
 * Holds one row of the optimisation list: a WifiOptimization step, an integer status and an
 * optional description. Unlike the check rows, both the status and the description can be changed
 * after construction. Equality and hashing cover all three fields. The companion supplies four
 * rows in enum order, with PROGRESS_SCAN at status 1 and the rest at 0.
 */
package app.wifi;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class WifiOptimizationData {
    private WifiOptimization optimization;
    private String desc;
    private int stats;


    /**
     * enumWifiOptimization must be non-null or the check throws; desc may be null.
     */
    public WifiOptimizationData(WifiOptimization enumWifiOptimization, int stats, String desc) {
        Intrinsics.checkNotNullParameter(enumWifiOptimization, "enumWifiOptimization");
        this.optimization = enumWifiOptimization;
        this.stats = stats;
        this.desc = desc;
    }

    public final String getDesc() {
        return this.desc;
    }

    public final WifiOptimization getOptimization() {
        return this.optimization;
    }

    public final int getStats() {
        return this.stats;
    }

    /**
     * desc and stats are both inputs to equals and hashCode, so changing either one changes the
     * row's identity in hash-based collections.
     */
    public final void setDesc(String desc) {
        this.desc = desc;
    }

    public final void setStats(int stats) {
        this.stats = stats;
    }

    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof WifiOptimizationData) {
                WifiOptimizationData wifiOptimizationData = (WifiOptimizationData) obj;
                if (Intrinsics.areEqual(this.optimization, wifiOptimizationData.optimization) && this.stats == wifiOptimizationData.stats && Intrinsics.areEqual(this.desc, wifiOptimizationData.desc)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public int hashCode() {
        WifiOptimization enumWifiOptimization = this.optimization;
        int descHash = 0;
        // The hash is 31 * (31 * hash(optimization) + stats) + hash(desc). A null desc adds 0, so
        // a row whose desc is later set to text gets a different hash.
        int hashCode = (((enumWifiOptimization != null ? enumWifiOptimization.hashCode() : 0) * 31) + this.stats) * 31;
        String currentDesc = this.desc;
        if (currentDesc != null) {
            descHash = currentDesc.hashCode();
        }
        return hashCode + descHash;
    }

    public String toString() {
        return "WifiOptimizationData(enumWifiOptimization=" + this.optimization + ", stats=" + this.stats + ", desc=" + this.desc + ")";
    }

    /**
     * Bit 4 of defaultMask marks desc as omitted and replaces it with null; without that bit the
     * given desc is kept.
     */
    public WifiOptimizationData(WifiOptimization enumWifiOptimizationData, int stats, String desc, int defaultMask, DefaultConstructorMarker marker) {
        this(enumWifiOptimizationData, stats, (defaultMask & 4) != 0 ? null : desc);
    }


    public static final class WifiOptimizationDataCompanion {
        private WifiOptimizationDataCompanion() {
        }


        /**
         * Each call builds a new list of new rows, so changes made through setStats or setDesc
         * never carry over into later default lists.
         */
        public final List<WifiOptimizationData> getDefaultList() {
            List<WifiOptimizationData> defaultList = new ArrayList<>();
            defaultList.add(new WifiOptimizationData(WifiOptimization.PROGRESS_SCAN, 1, null, 4, null));
            defaultList.add(new WifiOptimizationData(WifiOptimization.ROUTER_LOAD_CHECK, 0, null, 4, null));
            defaultList.add(new WifiOptimizationData(WifiOptimization.LEVEL_CHECK, 0, null, 4, null));
            defaultList.add(new WifiOptimizationData(WifiOptimization.NETWORK_DELAY, 0, null, 4, null));
            return defaultList;
        }
    }


    public static final WifiOptimizationDataCompanion Companion = new WifiOptimizationDataCompanion();
}
