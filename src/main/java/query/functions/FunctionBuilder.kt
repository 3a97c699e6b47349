/*
 * Maps one input to one output by a fixed integer kind chosen at construction, so a single
 * callable class can serve as many unrelated one-argument functions. Kinds 0–4 report failed call
 * results and return null, 5 logs a data store corruption exception and returns an empty value,
 * and 6 returns a constant. Kinds 7 and 8 turn pipeline stages and ordering terms into built
 * output, and 9–27 wrap a parameter list into expression objects. Any other kind looks up a
 * dispatcher in a context element. No state is shared between calls, because kind is the only
 * field.
 */
package query.functions

import android.util.Log
import checks.Checks
import context.ContextElement
import datastore.DataCorruptionException
import defaults.NoValue
import dispatch.Dispatcher
import expressions.FunctionExpr
import pipeline.OrderTerm
import pipeline.SortOrder
import pipeline.Stage
import values.EmptyValue

/**
 * Single callable that does one of several jobs, picked by [kind]: failure logging for
 * callbacks, the data store corruption handler, stage and ordering serialization,
 * function-expression factories and the dispatcher lookup for a context element.
 */
@Suppress("UNCHECKED_CAST")
class FunctionBuilder(@JvmField val kind: Int) : (Any?) -> Any? {

    /**
     * The reporter argument is not stored or used; only kind is passed on to the primary
     * constructor.
     */
    constructor(reporter: ErrorReporter, kind: Int) : this(kind)

    /**
     * The input is cast to the type the kind expects, so a mismatched input throws
     * ClassCastException before any other work is done.
     */
    override fun invoke(o: Any?): Any? {
        return when (kind) {
            0 -> {
                // Kinds 0–4 differ only in the label passed to ErrorReporter, and each returns
                // null whether or not the result failed.
                val result = o as CallResult
                if (result.isFailure) {
                    // The !! means a failed result must carry a non-null exception, or this throws
                    // NullPointerException instead of reporting.
                    ErrorReporter.report("Analyzer.analyze", result.exception!!)
                }
                null
            }
            1 -> {
                val result = o as CallResult
                if (result.isFailure) {
                    ErrorReporter.report("DeviceOrientationManager.onDeviceOrientationChanged", result.exception!!)
                }
                null
            }
            2 -> {
                val result = o as CallResult
                if (result.isFailure) {
                    ErrorReporter.report("Observer.onChanged", result.exception!!)
                }
                null
            }
            3 -> {
                val result = o as CallResult
                if (result.isFailure) {
                    ErrorReporter.report("SystemServicesManager.onCameraError", result.exception!!)
                }
                null
            }
            4 -> {
                val result = o as CallResult
                if (result.isFailure) {
                    ErrorReporter.report("VideoRecordEventListener.onEvent", result.exception!!)
                }
                null
            }
            5 -> {
                val ex = o as DataCorruptionException
                Log.w("FirebaseSessions", "CorruptionException in session configs DataStore", ex)
                // The exception is logged as a warning and replaced with the empty-value
                // singleton, so the caller gets a value rather than a rethrown error.
                EmptyValue.INSTANCE
            }
            6 -> {
                // The input is ignored, and the same NoValue singleton is returned for any
                // argument.
                NoValue.INSTANCE
            }
            7 -> {
                val stage = o as Stage
                stage.build()
            }
            8 -> {
                val orderTerm = o as OrderTerm
                // Only SortOrder.ASCENDING yields "asc"; every other direction, including any
                // later enum constant, yields "desc".
                val order = if (orderTerm.direction == SortOrder.ASCENDING) "asc" else "desc"
                // The suffix is appended directly to the expression's SQL text, so an expression
                // "a" sorted ascending produces "aasc".
                orderTerm.expression.sql() + order
            }
            9 -> {
                val params = o as List<*>
                // Kinds 9–24 pass the list unchanged and differ only in the first FunctionExpr
                // argument, which does not follow kind order; for example, kind 14 gives 0 and
                // kind 22 gives 13.
                FunctionExpr(4, params)
            }
            10 -> {
                val params = o as List<*>
                FunctionExpr(7, params)
            }
            11 -> {
                val params = o as List<*>
                FunctionExpr(10, params)
            }
            12 -> {
                val params = o as List<*>
                FunctionExpr(11, params)
            }
            13 -> {
                val params = o as List<*>
                FunctionExpr(12, params)
            }
            14 -> {
                val params = o as List<*>
                FunctionExpr(0, params)
            }
            15 -> {
                val params = o as List<*>
                FunctionExpr(6, params)
            }
            16 -> {
                val params = o as List<*>
                FunctionExpr(2, params)
            }
            17 -> {
                val params = o as List<*>
                FunctionExpr(3, params)
            }
            18 -> {
                val params = o as List<*>
                FunctionExpr(9, params)
            }
            19 -> {
                val params = o as List<*>
                FunctionExpr(5, params)
            }
            20 -> {
                val params = o as List<*>
                FunctionExpr(1, params)
            }
            21 -> {
                val params = o as List<*>
                FunctionExpr(8, params)
            }
            22 -> {
                val params = o as List<*>
                FunctionExpr(13, params)
            }
            23 -> {
                val params = o as List<*>
                FunctionExpr(15, params)
            }
            24 -> {
                val params = o as List<*>
                FunctionExpr(14, params)
            }
            25 -> {
                val params = o as List<*>
                // An arity check: an empty list or a list of two or more parameters goes to
                // Checks.fail and then throws NullPointerException.
                if (params.size != 1) {
                    Checks.fail("IsNull function should have exactly 1 params, but %d were given.", params.size)
                    throw NullPointerException()
                }
                // Because of type erasure, this cast only checks that the element is a
                // one-argument function, not its parameter or return types.
                val operand = params[0] as (Any?) -> Any?
                NullCheckExpr(operand, 2)
            }
            26 -> {
                val params = o as List<*>
                if (params.size != 1) {
                    Checks.fail("IsNotNull function should have exactly 1 params, but %d were given.", params.size)
                    throw NullPointerException()
                }
                val operand = params[0] as (Any?) -> Any?
                NullCheckExpr(operand, 1)
            }
            27 -> {
                val params = o as List<*>
                // Parameters are expected in pairs
                if (params.size % 2 != 0) {
                    // The remainder check accepts zero parameters, since 0 % 2 is 0, while three
                    // parameters give a remainder of 1 and fail.
                    Checks.fail("Function should have even number of params, but %d were given.", params.size)
                    throw NullPointerException()
                }
                FunctionExpr(16, params)
            }
            else -> {
                val element = o as ContextElement
                // Any kind outside 0–27, including a negative one, lands here, returning the
                // element if it is a Dispatcher and null otherwise.
                element as? Dispatcher
            }
        }
    }
}
