package T2

import android.util.Log
import java.io.Closeable
import java.io.IOException
import java.io.InputStream

/**
 * readUtf8 leaves the stream open; close it with closeQuietly.
 */
object IoUtils {
    /** The rest of [input] as UTF-8 text. */
    @JvmStatic
    fun readUtf8(input: InputStream) = input.readBytes().toString(Charsets.UTF_8)

    /** Closes [closeable], if any, logging [message] when that fails. */
    @JvmStatic
    fun closeQuietly(closeable: Closeable?, message: String) {
        try {
            closeable?.close()
        } catch (e: IOException) {
            // Only IOException is caught and logged; other exceptions from close still propagate.
            Log.e("FirebaseCrashlytics", message, e)
        }
    }
}
