// Stands in for Apache Tika's AsyncProcessor, with its total-count job as a static helper.
package org.apache.tika.pipes.async

import org.apache.tika.pipes.pipesiterator.TotalCounter

class AsyncProcessor {
    @JvmField
    var totalCount = -1L

    companion object {
        /** Runs the counter and records its total on the processor. */
        @JvmStatic
        fun countTotal(processor: AsyncProcessor, counter: TotalCounter) {
            counter.startTotalCount()
            processor.totalCount = counter.getTotalCount()
        }
    }
}
