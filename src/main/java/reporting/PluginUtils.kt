package reporting

import android.os.Looper
import bridge.CallResult
import java.util.concurrent.ExecutionException

object PluginUtils {
    @JvmStatic
    fun reportVoidError(result: CallResult, e: Exception) = report(result, e)

    @JvmStatic
    fun reportValueError(result: CallResult, e: Exception) = report(result, e)

    /** Replies with the store's own error rather than the ExecutionException of Tasks.await. */
    private fun report(result: CallResult, e: Exception) {
        // Unwraps one level only. An ExecutionException without a cause is reported as itself.
        result.error(if (e is ExecutionException) e.cause ?: e else e)
    }

    @JvmStatic
    fun isMainThread(): Boolean = Looper.getMainLooper().isCurrentThread
}
