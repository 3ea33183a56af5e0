/*
 * Writes a non-null bitmap as a full-quality PNG into the public Pictures folder, has the media
 * scanner index it and returns the file.
 */
package common.app.core.util

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.os.Environment
import java.io.File
import java.io.FileOutputStream

/**
 * Saves images into the shared pictures folder, where the gallery finds them.
 */
object AlbumSaver {
    fun saveToAlbum(context: Context, bitmap: Bitmap?): File? {
        if (bitmap == null) return null
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        dir.mkdirs()
        // Named by the current milliseconds, so two saves within one millisecond write the same
        // file.
        val file = File(dir, "qr_${System.currentTimeMillis()}.png")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), arrayOf("image/png"), null)
        return file
    }
}
