package proto

import com.google.protobuf.Timestamp

object ProtoTimestamps {
    /** Negative nanos borrow from the seconds, so the result's nanos lie in 0..999_999_999. */
    @JvmStatic
    fun timestampOf(nanos: Int, seconds: Long): Timestamp =
        Timestamp.newBuilder()
            .setSeconds(Math.addExact(seconds, Math.floorDiv(nanos, 1_000_000_000).toLong()))
            .setNanos(Math.floorMod(nanos, 1_000_000_000))
            .build()
}
