/*
 * Stateless helpers that turn a dotted netmask into a prefix length, remap an index into a range,
 * and run an executable to pull one value from its output.
 */
package app.wifi

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.util.regex.Pattern

object NetworkUtils {
    fun netmaskToPrefixLength(netmask: String): Int {
        var cidr_len = 0
        var u = 0
        var f = 0
        var j = 0
        // Each octet is parsed with toInt, so a non-numeric part throws; j ends as one past the
        // last non-zero octet and u as that octet's value.
        val nmArray = Regex("\\.").split(netmask, 0).toTypedArray()
        for (i in nmArray.indices) {
            val len = nmArray[i].toInt()
            if (len > 0) {
                j = i + 1
                u = len
            }
        }
        if (u == 255) {
            cidr_len = 8 * j
        } else {
            cidr_len = 8 * (j - 1)
            u = u xor u - 1
            while (f < 8) {
                u = u shr 1
                if (u == 0) {
                    break
                }
                f++
            }
            cidr_len += 8 - f
        }
        return cidr_len
    }

    fun adjustIndex(index: Int, max: Int): Int {
        return when (index) {
            // Checked first because Int.MAX_VALUE also falls in the later range; -60 maps to 40,
            // values from -55 upward map to max - 1, and values below -99 map to 0.
            Int.MAX_VALUE -> 0
            in -99..-56 -> index + 100
            in -55..Int.MAX_VALUE -> {
                max - 1
            }
            else -> {
                0
            }
        }
    }

    fun execAndMatch(path: String, args: String, regEx: String?): String? {
        var process: Process? = null
        try {
            // Returns null when the file is missing, on any exception, or when no output line
            // matches the whole pattern. Args is appended with no separator.
            File(path).apply { if (!exists()) return null }
            val regex = Pattern.compile(regEx)
            process = Runtime.getRuntime().exec(path + args)
            val reader = BufferedReader(InputStreamReader(process.inputStream), 8192)
            do {
                val line = reader.readLine() ?: break
                regex.matcher(line).let { if (it.matches()) return it.group(1) }
            } while (true)
        } catch (e: Exception) {
        } finally {
            // destroy also closes the process's streams
            process?.destroy()
        }
        return null
    }
}
