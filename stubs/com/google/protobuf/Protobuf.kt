// Stands in for protobuf-lite's ByteString (l_2) and Timestamp message (B0_2), under the names the callers use.
package com.google.protobuf

class l_2(bytes: ByteArray) {
    private val bytes = bytes.clone()

    /** A copy, so callers may change it. */
    fun v(): ByteArray = bytes.clone()
}

class B0_2(private val seconds: Long, private val nanos: Int) {
    fun w(): Int = nanos

    fun x(): Long = seconds
}
