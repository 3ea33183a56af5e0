/*
 * Holds one row of a clean-scan list: a ScanItem, an integer status and an optional description.
 * Equality and hashing cover all three fields. The companion supplies the starting list, in which
 * the first item has status 1 and the rest 0.
 */
package app.wifi;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class WeChatCleanData {

    private String desc;
    private ScanItem scanType;
    private int stats;

    /**
     * scanType must be non-null or the check throws; desc may be null.
     */
    public WeChatCleanData(ScanItem scanType, int status, String desc) {
        Intrinsics.checkNotNullParameter(scanType, "scanType");
        this.scanType = scanType;
        this.stats = status;
        this.desc = desc;
    }

    public final String getDesc() {
        return this.desc;
    }

    public final ScanItem getScanType() {
        return this.scanType;
    }

    public final int getStats() {
        return this.stats;
    }

    /**
     * Changing stats changes equals and hashCode, so a row should not be changed while it is a key
     * in a hash set or map.
     */
    public final void setStats(int stats) {
        this.stats = stats;
    }

    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof WeChatCleanData) {
                WeChatCleanData other = (WeChatCleanData) obj;
                if (Intrinsics.areEqual(this.scanType, other.scanType) && this.stats == other.stats && Intrinsics.areEqual(this.desc, other.desc)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public int hashCode() {
        ScanItem scanType = this.scanType;
        int descHash = 0;
        // The hash is 31 * (31 * hash(scanType) + stats) + hash(desc), where a null desc adds 0.
        int hashCode = (((scanType != null ? scanType.hashCode() : 0) * 31) + this.stats) * 31;
        String currentDesc = this.desc;
        if (currentDesc != null) {
            descHash = currentDesc.hashCode();
        }
        return hashCode + descHash;
    }

    public String toString() {
        return "WeChatCleanData(scanType=" + this.scanType + ", stats=" + this.stats + ", desc=" + this.desc + ")";
    }

    /**
     * When bit 4 is set in defaultMask, desc counts as omitted and is forced to null whatever
     * value is passed in; with mask 0 the given desc is kept.
     */
    public WeChatCleanData(ScanItem scanType, int stats, String desc, int defaultMask, DefaultConstructorMarker marker) {
        this(scanType, stats, (defaultMask & 4) != 0 ? null : desc);
    }


    public static final class WeChatCleanDataCompanion {
        private WeChatCleanDataCompanion() {
        }


        /**
         * Builds a new mutable list on each call, so callers can change it without affecting later
         * calls. The rows follow ScanItem declaration order.
         */
        public final List<WeChatCleanData> getDefaultList() {
            List<WeChatCleanData> defaultList = new ArrayList<>();
            defaultList.add(new WeChatCleanData(ScanItem.RUBBISH_FILE, 1, null, 4, null));
            defaultList.add(new WeChatCleanData(ScanItem.AUDIO, 0, null, 4, null));
            defaultList.add(new WeChatCleanData(ScanItem.IMAGE, 0, null, 4, null));
            defaultList.add(new WeChatCleanData(ScanItem.EMOJI, 0, null, 4, null));
            defaultList.add(new WeChatCleanData(ScanItem.CACHE, 0, null, 4, null));
            return defaultList;
        }
    }


    public static final WeChatCleanDataCompanion Companion = new WeChatCleanDataCompanion();
}
