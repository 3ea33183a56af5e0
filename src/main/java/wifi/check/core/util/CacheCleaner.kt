package wifi.check.core.util

import android.content.Context

/**
 * Deletes everything in the app's cache folder.
 */
object CacheCleaner {
    fun clean(context: Context) {
        context.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
    }
}
