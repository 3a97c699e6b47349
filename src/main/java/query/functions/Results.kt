package query.functions

import android.util.Log

class ErrorReporter {
    companion object {
        fun report(label: String, e: Throwable) {
            Log.e("ErrorReporter", "$label failed", e)
        }
    }
}

class CallResult(@JvmField val exception: Throwable?) {
    /**
     * A call has failed exactly when it carries an exception; a null exception means success.
     */
    val isFailure: Boolean
        get() = exception != null
}

/** Kind 2 tests that the operand is null, kind 1 that it is not. */
class NullCheckExpr(@JvmField val operand: (Any?) -> Any?, @JvmField val kind: Int)
