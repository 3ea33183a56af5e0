/*
 * Orders scan results by signal level in ascending order, so weaker signals sort first.
 */
package app.wifi

import android.net.wifi.ScanResult
import java.util.Comparator

internal object ScanResultComparator : Comparator<ScanResult> {
    override fun compare(lhs: ScanResult, rhs: ScanResult): Int {
        return lhs.level - rhs.level
    }
}
