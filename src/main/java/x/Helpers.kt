package x

import java.util.IllegalFormatException
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicReference

object Assert {
    @JvmStatic
    fun directExecutor(): Executor = CommonUtils.directExecutor()

    @JvmStatic
    fun fail(format: String, vararg args: Any?): Nothing = throw AssertionError("INTERNAL ASSERTION FAILED: " + text(format, args))

    @JvmStatic
    fun hardAssert(condition: Boolean, format: String, vararg args: Any?) {
        // The message is formatted only on failure, so a passing check costs no formatting.
        if (!condition) fail(format, *args)
    }

    /** [format] filled in; when an argument does not suit its conversion, the arguments follow the text instead. */
    private fun text(format: String, args: Array<out Any?>) =
        try {
            // Too few arguments throw MissingFormatArgumentException, an IllegalFormatException,
            // so that case is caught as well.
            String.format(format, *args)
        } catch (e: IllegalFormatException) {
            "$format ${args.contentToString()}"
        }
}

/** A setting whose value at lock time waits in [pending]; applyValue() hands the current [value] to [apply]. */
class PendingSetting(var value: Int, private val apply: (Int) -> Unit) {
    @JvmField
    val pending = AtomicReference<Int?>()

    fun applyValue() = apply(value)
}
