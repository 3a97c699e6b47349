// Stands in for Apache Tika's TotalCounter: something that counts the documents a pipe will process.
package org.apache.tika.pipes.pipesiterator

interface TotalCounter {
    fun startTotalCount()

    fun getTotalCount(): Long
}
