/*
 * Checks that invoking an EditContinuation runs its block exactly once inside a coroutine and
 * returns the block's value.
 */
package app.datastore

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EditContinuationTest {
    @Test
    fun runsBlockAndReturnsItsResult() {
        var runs = 0
        val edit = EditContinuation { runs++; "edited" }
        assertEquals("edited", runBlocking { edit.invoke() })
        assertEquals(1, runs)
    }
}
