/*
 * Maps each constant of three enums from its ordinal to a fixed case number starting at 1, so that
 * switch code can branch on those numbers whatever the declaration order. A constant that is left
 * out would keep the default 0.
 */
package app.wifi;

/**
 * 枚举序号到分支序号的映射
 */
public final class ScanItemSwitchMap {
    /**
     * This array is sized at field initialisation, while the other two arrays are created inside
     * the static block before they are filled.
     */
    public static final int[] $SwitchMap$app$wifi$common$ScanItem = new int[ScanItem.values().length];
    public static final int[] $SwitchMap$app$wifi$common$WifiOptimization;
    public static final int[] $SwitchMap$app$wifi$common$WifiCheck;

    static {
        // ScanItem cases are alphabetical rather than in declaration order: AUDIO (ordinal 1) maps
        // to 1 and RUBBISH_FILE (ordinal 0) maps to 5.
        $SwitchMap$app$wifi$common$ScanItem[ScanItem.AUDIO.ordinal()] = 1;
        $SwitchMap$app$wifi$common$ScanItem[ScanItem.CACHE.ordinal()] = 2;
        $SwitchMap$app$wifi$common$ScanItem[ScanItem.EMOJI.ordinal()] = 3;
        $SwitchMap$app$wifi$common$ScanItem[ScanItem.IMAGE.ordinal()] = 4;
        $SwitchMap$app$wifi$common$ScanItem[ScanItem.RUBBISH_FILE.ordinal()] = 5;
        $SwitchMap$app$wifi$common$WifiOptimization = new int[WifiOptimization.values().length];
        // These case numbers follow declaration order, so ordinal n maps to n + 1.
        $SwitchMap$app$wifi$common$WifiOptimization[WifiOptimization.PROGRESS_SCAN.ordinal()] = 1;
        $SwitchMap$app$wifi$common$WifiOptimization[WifiOptimization.ROUTER_LOAD_CHECK.ordinal()] = 2;
        $SwitchMap$app$wifi$common$WifiOptimization[WifiOptimization.LEVEL_CHECK.ordinal()] = 3;
        $SwitchMap$app$wifi$common$WifiOptimization[WifiOptimization.NETWORK_DELAY.ordinal()] = 4;
        $SwitchMap$app$wifi$common$WifiCheck = new int[WifiCheck.values().length];
        // Here too each case is ordinal + 1, from WIFI_CONNECT = 1 up to WPS = 7.
        $SwitchMap$app$wifi$common$WifiCheck[WifiCheck.WIFI_CONNECT.ordinal()] = 1;
        $SwitchMap$app$wifi$common$WifiCheck[WifiCheck.INTERNET.ordinal()] = 2;
        $SwitchMap$app$wifi$common$WifiCheck[WifiCheck.DNS.ordinal()] = 3;
        $SwitchMap$app$wifi$common$WifiCheck[WifiCheck.ARP.ordinal()] = 4;
        $SwitchMap$app$wifi$common$WifiCheck[WifiCheck.FAKE.ordinal()] = 5;
        $SwitchMap$app$wifi$common$WifiCheck[WifiCheck.ENCRYPT.ordinal()] = 6;
        $SwitchMap$app$wifi$common$WifiCheck[WifiCheck.WPS.ordinal()] = 7;
    }
}
