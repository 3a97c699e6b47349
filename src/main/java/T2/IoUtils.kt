package T2

import android.util.Log
import java.io.Closeable
import java.io.IOException
import java.io.InputStream

object IoUtils {
    /** The rest of [input] as UTF-8 text. */
    @JvmStatic
    fun i(input: InputStream) = input.readBytes().toString(Charsets.UTF_8)

    /** Closes [closeable], if any, logging [message] when that fails. */
    @JvmStatic
    fun b(closeable: Closeable?, message: String) {
        try {
            closeable?.close()
        } catch (e: IOException) {
            Log.e("FirebaseCrashlytics", message, e)
        }
    }
}
