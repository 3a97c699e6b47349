/*
 * Pins down TimestampUtils' static helpers with fixed inputs and expected outputs. The pair
 * extension lets timestamp results be compared as (seconds, nanos) pairs.
 */
package db.timestamps

import com.google.protobuf.ByteString
import com.google.protobuf.Timestamp
import java.time.temporal.ChronoUnit
import model.Value
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import proto.ProtoTimestamps.timestampOf

@RunWith(RobolectricTestRunner::class)
class TimestampUtilsTest {
    private fun Timestamp.pair() = seconds to nanos

    @Test
    fun reversesBytesAndCodePoints() {
        val bytes = ByteString.copyFrom(byteArrayOf(1, 2, 3))
        assertArrayEquals(byteArrayOf(3, 2, 1), TimestampUtils.reverseBytes(bytes))
        // The source still holds 1, 2, 3, so reverseBytes fills a new array.
        assertArrayEquals(byteArrayOf(1, 2, 3), bytes.toByteArray())
        // The emoji's surrogate pair keeps its order while it moves to the front, so reversal is
        // by code point, not by char.
        assertEquals("\uD83D\uDE00a", TimestampUtils.reverse("a\uD83D\uDE00"))
    }

    @Test
    fun readsOnlyIntegerValues() {
        // Only a Value whose first argument is 3 yields a Long. The same payload under 2, or a
        // null value, gives null.
        assertEquals(42L, TimestampUtils.asLong(ColumnValue(Value(3, 42))))
        assertNull(TimestampUtils.asLong(ColumnValue(Value(2, 42))))
        assertNull(TimestampUtils.asLong(ColumnValue(null)))
    }

    @Test
    fun translatesLikePatterns() {
        val regex = TimestampUtils.likeToRegex("a_b%.(c)\\%\\\\\\.")
        // _ becomes . and % becomes .*, and a bare . ( or ) is escaped. An escaped % turns plain,
        // while an escaped backslash or dot stays escaped.
        assertEquals("a.b.*\\.\\(c\\)%\\\\\\.", regex)
        assertTrue(Regex(regex).matches("axbyz.(c)%\\."))
        assertFalse(Regex(regex).matches("axbyz.(c)%\\x"))
        assertEquals("LIKE pattern ends in backslash", assertThrows(Exception::class.java) { TimestampUtils.likeToRegex("a\\") }.message)
    }

    @Test
    fun parsesTimeUnits() {
        assertEquals(ChronoUnit.MICROS, TimestampUtils.parseTimeUnit("microsecond"))
        assertEquals(ChronoUnit.DAYS, TimestampUtils.parseTimeUnit("day"))
        // Unit names are matched case-sensitively.
        assertThrows(IllegalArgumentException::class.java) { TimestampUtils.parseTimeUnit("Day") }
    }

    @Test
    fun checksTimestampRange() {
        assertTrue(TimestampUtils.isValidTimestamp(999_999_999, 253402300799L))
        assertTrue(TimestampUtils.isValidTimestamp(0, -62135596800L))
        // The upper seconds bound is inclusive, and nanos must lie in 0..999999999.
        assertFalse(TimestampUtils.isValidTimestamp(0, 253402300800L))
        assertFalse(TimestampUtils.isValidTimestamp(-1, 0))
        assertFalse(TimestampUtils.isValidTimestamp(1_000_000_000, 0))
    }

    @Test
    fun addsAndSubtractsTime() {
        // timestampOf takes nanos first, so t is 100 s and 800000000 ns.
        val t = timestampOf(800_000_000, 100)
        assertSame(t, TimestampUtils.addSeconds(t, 0))
        assertSame(t, TimestampUtils.subtractDuration(t, 0, 0))
        assertEquals(160L to 800_000_000, TimestampUtils.addSeconds(t, 60).pair())
        // 800000000 + 500000000 ns passes a full second, so 160 s carries to 161 s and 300000000
        // ns.
        assertEquals(161L to 300_000_000, TimestampUtils.addDuration(t, 60, 500_000_000).pair())
        assertEquals(40L to 500_000_000, TimestampUtils.subtractDuration(t, 60, 300_000_000).pair())
        // 800000000 − 900000000 ns is negative, so one second is borrowed, giving 39 s and
        // 900000000 ns.
        assertEquals(39L to 900_000_000, TimestampUtils.subtractDuration(t, 60, 900_000_000).pair())
        // Seconds pushed past either end of Long throw instead of wrapping.
        assertThrows(ArithmeticException::class.java) { TimestampUtils.addSeconds(timestampOf(0, Long.MAX_VALUE), 1) }
        assertThrows(ArithmeticException::class.java) { TimestampUtils.subtractDuration(timestampOf(0, Long.MIN_VALUE), 1, 1) }
    }
}
