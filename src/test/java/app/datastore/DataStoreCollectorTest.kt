/*
 * Feeds values through DataStoreCollector into a FlowCollector backed by a list. With kind 0 it
 * unwraps stored states, forwarding the value of Data and throwing for failed, read-error or
 * uninitialized states, while other kinds forward each Preferences as its key set.
 */
package app.datastore

import java.io.IOException
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import preferences.Preferences

@RunWith(RobolectricTestRunner::class)
class DataStoreCollectorTest {
    private val emitted = ArrayList<Any?>()
    private val sink = FlowCollector<Any?> { emitted.add(it) }

    private fun emit(collector: DataStoreCollector, value: Any?) = runBlocking { collector.emit(value) }

    @Test
    fun kindZeroUnwrapsStates() {
        val collector = DataStoreCollector(sink, 0)
        emit(collector, Data("stored"))
        assertEquals(listOf("stored"), emitted)

        val failure = IOException("disk gone")
        // A Final state rethrows its own exception object rather than wrapping it.
        assertSame(failure, assertThrows(IOException::class.java) { emit(collector, Final(failure)) })
        assertThrows(IllegalStateException::class.java) { emit(collector, ReadException()) }
        assertThrows(IllegalStateException::class.java) { emit(collector, UnInitialized) }
        // Only the Data value reached the sink, because none of the failing states emitted
        // anything.
        assertEquals(1, emitted.size)
    }

    @Test
    fun otherKindsEmitKeySets() {
        val collector = DataStoreCollector(sink, 1)
        emit(collector, Preferences(mapOf("theme" to "dark", "count" to 2)))
        emit(collector, Preferences(emptyMap()))
        assertEquals(listOf(setOf("theme", "count"), emptySet<String>()), emitted)
    }
}
