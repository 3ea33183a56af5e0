/*
 * Lists the kinds of items a clean scan goes through, each paired with the string resource used as
 * its label.
 */
package app.wifi;

import com.lanlalix.wimycountryfi.R;

/**
 * 清理 对象
 */
public enum ScanItem {
    RUBBISH_FILE(R.string.wechat_scan_rubbish),
    AUDIO(R.string.wechat_scan_audio),
    IMAGE(R.string.wechat_scan_image),
    EMOJI(R.string.wechat_scan_emoji),
    CACHE(R.string.wechat_scan_app_cache),
    ;

    /**
     * This is a string resource id from R, not display text.
     */
    private final int labelRes;

    ScanItem(int labelRes) {
        this.labelRes = labelRes;
    }

    public final int getLabelRes() {
        return labelRes;
    }
}
