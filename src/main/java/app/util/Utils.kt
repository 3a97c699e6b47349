/*
 * Two static helpers: a check that throws IllegalStateException unless called on the main looper's
 * thread, and a read-only memory map of a content URI's whole file, null on IOException.
 */
package app.util

import android.content.Context
import android.net.Uri
import android.os.Looper
import java.io.FileInputStream
import java.io.IOException
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel

object Utils {
    @JvmStatic
    fun checkMainThread() = check(Looper.myLooper() == Looper.getMainLooper()) { "Not in application's main thread" }

    /** Maps the file at [uri] read-only, or gives null when it can't be opened. */
    @JvmStatic
    fun mapFile(context: Context, uri: Uri): MappedByteBuffer? =
        try {
            // Gives null when the resolver returns no descriptor; the mapping stays readable after
            // the channel and descriptor are closed by use.
            context.contentResolver.openFileDescriptor(uri, "r")?.use { fd ->
                FileInputStream(fd.fileDescriptor).channel.use { it.map(FileChannel.MapMode.READ_ONLY, 0, it.size()) }
            }
        } catch (e: IOException) {
            null
        }
}
