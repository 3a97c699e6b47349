/*
 * Checks, kind by kind, what a FunctionBuilder made from a numeric kind returns when called like a
 * function, and what it logs. Log output is read back through Robolectric's ShadowLog.
 */
package query.functions

import context.ContextElement
import datastore.DataCorruptionException
import defaults.NoValue
import dispatch.Dispatcher
import expressions.FunctionExpr
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import pipeline.*
import values.EmptyValue

@RunWith(RobolectricTestRunner::class)
class FunctionBuilderTest {
    @Test
    fun failuresGoThroughErrorReporter() {
        val error = IllegalStateException("camera busy")
        // A CallResult without an error counts as success, so kind 3 logs nothing.
        FunctionBuilder(ErrorReporter(), 3)(CallResult(null))
        assertEquals(0, ShadowLog.getLogsForTag("ErrorReporter").size)
        // Kinds 0 to 4 each turn a failure into null plus one ErrorReporter entry, in kind order,
        // so logs[3] belongs to kind 3.
        for (kind in 0..4) {
            assertNull(FunctionBuilder(ErrorReporter(), kind)(CallResult(error)))
        }
        val logs = ShadowLog.getLogsForTag("ErrorReporter")
        assertEquals(5, logs.size)
        assertEquals("SystemServicesManager.onCameraError failed", logs[3].msg)
        assertSame(error, logs[3].throwable)
    }

    @Test
    fun corruptionHandlerLogsAndReturnsEmptyValue() {
        val corruption = DataCorruptionException("bad bytes", null)
        // Kind 5 swallows the corruption, returning the shared EmptyValue and logging the
        // exception exactly once under FirebaseSessions.
        assertSame(EmptyValue.INSTANCE, FunctionBuilder(5)(corruption))
        assertSame(corruption, ShadowLog.getLogsForTag("FirebaseSessions").single().throwable)
    }

    @Test
    fun constantStageAndOrdering() {
        // Kind 6 ignores its argument.
        assertSame(NoValue.INSTANCE, FunctionBuilder(6)("ignored"))
        assertEquals(mapOf("name" to "limit", "args" to listOf(10)), FunctionBuilder(7)(Stage("limit", listOf(10))))
        // Kind 8 joins the field name and the direction with no separator, so age and ascending
        // give ageasc.
        assertEquals("ageasc", FunctionBuilder(8)(OrderTerm(Field("age"), SortOrder.ASCENDING)))
        assertEquals("agedesc", FunctionBuilder(8)(OrderTerm(Field("age"), SortOrder.DESCENDING)))
    }

    @Test
    fun functionExpressionFactories() {
        // tags[i] is the tag expected for kind 9 + i. For example, kind 9 gives tag 4 and kind 24
        // gives tag 14.
        val tags = listOf(4, 7, 10, 11, 12, 0, 6, 2, 3, 9, 5, 1, 8, 13, 15, 14)
        val params = listOf("a", "b")
        for ((i, kind) in (9..24).withIndex()) {
            val expr = FunctionBuilder(kind)(params) as FunctionExpr
            assertEquals(tags[i], expr.tag)
            assertSame(params, expr.params)
        }
        assertEquals(16, (FunctionBuilder(27)(params) as FunctionExpr).tag)
        // A single argument for kind 27 fails an assertion.
        assertThrows(AssertionError::class.java) { FunctionBuilder(27)(listOf("a")) }
    }

    @Test
    fun nullChecksTakeExactlyOneOperand() {
        val operand: (Any?) -> Any? = { it }
        // Kind 25 makes a null check of kind 2, and kind 26 one of kind 1. Both need exactly one
        // operand.
        assertEquals(2, (FunctionBuilder(25)(listOf(operand)) as NullCheckExpr).kind)
        val notNull = FunctionBuilder(26)(listOf(operand)) as NullCheckExpr
        assertEquals(1, notNull.kind)
        assertSame(operand, notNull.operand)
        assertThrows(AssertionError::class.java) { FunctionBuilder(25)(listOf(operand, operand)) }
        assertThrows(AssertionError::class.java) { FunctionBuilder(26)(emptyList<Any>()) }
    }

    @Test
    fun otherKindsLookUpDispatcher() {
        val dispatcher = Dispatcher()
        // Kind 30 returns its argument only when it is a Dispatcher, and null for any other
        // context element.
        assertSame(dispatcher, FunctionBuilder(30)(dispatcher))
        assertNull(FunctionBuilder(30)(object : ContextElement {}))
    }
}
