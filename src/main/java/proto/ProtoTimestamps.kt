package proto

import com.google.protobuf.B0_2

object ProtoTimestamps {
    /** Negative nanos borrow from the seconds, so the result's nanos lie in 0..999_999_999. */
    @JvmStatic
    fun timestampOf(nanos: Int, seconds: Long): B0_2 =
        B0_2(Math.addExact(seconds, Math.floorDiv(nanos, 1_000_000_000).toLong()), Math.floorMod(nanos, 1_000_000_000))
}
