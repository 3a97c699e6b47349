/*
 * Checks that each collector built by ResultSupplier kind 0 registers on the engine's channel, and
 * that running the fallback of the kind 1 back dispatcher hands the pending result to every
 * registered collector.
 */
package app.backpress

import callbacks.ResultCollector
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResultSupplierTest {
    @Test
    fun registersCollectorsAndFlushesOnBack() {
        val owner = EngineComponent(Engine())
        val collectors = List(2) { ResultSupplier(owner, 0).invoke() as ResultCollector }
        assertEquals(collectors, owner.getEngine().getChannel().listeners)
        owner.pending.add("result")
        (ResultSupplier(owner, 1).invoke() as OnBackDispatcher).onBackInvokedFallback!!.run()
        assertEquals(listOf(listOf("result"), listOf("result")), collectors.map { it.results })
    }
}
