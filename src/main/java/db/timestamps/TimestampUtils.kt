/*
 * Gathers one shared instance per integer code for each builtin kind, together with stateless
 * helpers that the builtins can call. The helpers reverse bytes and strings, read a long out of a
 * column value, turn a SQL LIKE pattern into a Java regex, and map unit names to ChronoUnit. The
 * rest check and shift protobuf Timestamps. The add and subtract pairs route through a
 * seconds-only variant when nanos is zero, and they use exact arithmetic so that overflow throws
 * ArithmeticException.
 */
package db.timestamps

import com.google.protobuf.ByteString
import com.google.protobuf.Timestamp
import handlers.BuiltinHandler
import java.time.temporal.ChronoUnit
import model.Value
import proto.ProtoTimestamps

object TimestampUtils {

    // Shared instances, one per constructor code.

    val FUNCTION_3 = BuiltinFunction(3)

    val FUNCTION_4 = BuiltinFunction(4)

    val FUNCTION_5 = BuiltinFunction(5)

    val FUNCTION_6 = BuiltinFunction(6)

    val FUNCTION_7 = BuiltinFunction(7)

    val FUNCTION_8 = BuiltinFunction(8)

    val FUNCTION_1 = BuiltinFunction(1)

    val FUNCTION_9 = BuiltinFunction(9)

    val FUNCTION_10 = BuiltinFunction(10)

    val FUNCTION_2 = BuiltinFunction(2)

    val FUNCTION_11 = BuiltinFunction(11)

    val FUNCTION_20 = BuiltinFunction(20)

    val FUNCTION_21 = BuiltinFunction(21)

    val FUNCTION_22 = BuiltinFunction(22)

    val FUNCTION_23 = BuiltinFunction(23)

    val FUNCTION_24 = BuiltinFunction(24)

    val FUNCTION_25 = BuiltinFunction(25)

    val FUNCTION_26 = BuiltinFunction(26)

    val FUNCTION_27 = BuiltinFunction(27)

    val FUNCTION_28 = BuiltinFunction(28)

    val FUNCTION_29 = BuiltinFunction(29)

    /**
     * The same numbers recur across BuiltinFunction, BuiltinOperation and BuiltinHandler (22
     * appears as all three), so a code identifies an instance only together with its type.
     */
    val OPERATION_0 = BuiltinOperation(0)

    val HANDLER_22 = BuiltinHandler(22)

    val HANDLER_23 = BuiltinHandler(23)

    val HANDLER_24 = BuiltinHandler(24)

    val OPERATION_4 = BuiltinOperation(4)

    val OPERATION_3 = BuiltinOperation(3)

    val OPERATION_5 = BuiltinOperation(5)

    val OPERATION_6 = BuiltinOperation(6)

    val OPERATION_1 = BuiltinOperation(1)

    val OPERATION_2 = BuiltinOperation(2)

    val HANDLER_25 = BuiltinHandler(25)

    val HANDLER_26 = BuiltinHandler(26)

    val OPERATION_7 = BuiltinOperation(7)

    val HANDLER_27 = BuiltinHandler(27)

    val OPERATION_23 = BuiltinOperation(23)

    val OPERATION_13 = BuiltinOperation(13)

    val OPERATION_14 = BuiltinOperation(14)

    val OPERATION_15 = BuiltinOperation(15)

    val OPERATION_17 = BuiltinOperation(17)

    val OPERATION_18 = BuiltinOperation(18)

    val OPERATION_19 = BuiltinOperation(19)

    val OPERATION_20 = BuiltinOperation(20)

    val OPERATION_21 = BuiltinOperation(21)

    val OPERATION_16 = BuiltinOperation(16)

    val OPERATION_22 = BuiltinOperation(22)

    val OPERATION_8 = BuiltinOperation(8)

    val OPERATION_9 = BuiltinOperation(9)

    val OPERATION_10 = BuiltinOperation(10)

    val OPERATION_11 = BuiltinOperation(11)

    val OPERATION_12 = BuiltinOperation(12)

    val OPERATION_24 = BuiltinOperation(24)

    val OPERATION_25 = BuiltinOperation(25)

    val OPERATION_29 = BuiltinOperation(29)

    val CHECK_0 = BuiltinCheck(0)

    val CHECK_1 = BuiltinCheck(1)

    val OPERATION_26 = BuiltinOperation(26)

    val OPERATION_27 = BuiltinOperation(27)

    val OPERATION_28 = BuiltinOperation(28)

    fun reverseBytes(bytes: ByteString): ByteArray {
        // toByteArray hands back a fresh array, so swapping in place leaves the ByteString
        // untouched; with an odd length the middle byte stays put.
        val a = bytes.toByteArray()
        val half = a.size / 2
        for (i in 0..<half) {
            val b = a[i]
            a[i] = a[a.size - i - 1]
            a[a.size - i - 1] = b
        }
        return a
    }

    fun reverse(str: String) =
        buildString {
            // Walks backwards by code point rather than by char, so a surrogate pair is appended
            // in its original order; an empty string yields an empty result.
            var index = str.length
            while (index > 0) {
                index = str.offsetByCodePoints(index, -1)
                val codePoint = str.codePointAt(index)
                append(Character.toChars(codePoint))
            }
        }

    fun asLong(x: ColumnValue): Long? {
        if (!x.hasValue()) {
            return null
        }
        val value: Value? = x.value()
        // Only a value whose kindCase() is 3 is read as a long; a missing value or any other kind
        // gives null.
        if (value?.kindCase() != 3) {
            return null
        }
        return x.value()?.longValue()
    }

    @Throws(Exception::class)
    fun likeToRegex(like: String): String {
        val sb = StringBuilder()
        var escape = false
        for (c in like) {
            if (escape) {
                when (c) {
                    '\\' -> sb.append("\\\\")
                    '.', '?', '+', '*', '|', '{', '}', '^', '$', '[', ']', '(', ')' -> sb.append('\\').append(c)
                    else -> sb.append(c)
                }
                escape = false
            } else {
                when (c) {
                    '.' -> sb.append("\\.")
                    '?' -> sb.append("\\?")
                    '+' -> sb.append("\\+")
                    '*' -> sb.append("\\*")
                    '|' -> sb.append("\\|")
                    '{' -> sb.append("\\{")
                    '}' -> sb.append("\\}")
                    '^' -> sb.append("\\^")
                    '$' -> sb.append("\\$")
                    '[' -> sb.append("\\[")
                    ']' -> sb.append("\\]")
                    '(' -> sb.append("\\(")
                    ')' -> sb.append("\\)")
                    '\\' -> escape = true
                    '_' -> sb.append('.')
                    '%' -> sb.append(".*")
                    else -> sb.append(c)
                }
            }
        }
        // A backslash left pending at the end has nothing to escape, so the pattern is rejected.
        if (escape) {
            throw Exception("LIKE pattern ends in backslash")
        }
        return sb.toString()
    }

    fun parseTimeUnit(unit: String): ChronoUnit {
        // Only these exact lowercase names are accepted; any other spelling, plural or case
        // throws.
        return when (unit) {
            "microsecond" -> ChronoUnit.MICROS
            "millisecond" -> ChronoUnit.MILLIS
            "second" -> ChronoUnit.SECONDS
            "minute" -> ChronoUnit.MINUTES
            "hour" -> ChronoUnit.HOURS
            "day" -> ChronoUnit.DAYS

            else -> throw IllegalArgumentException("Unexpected timestamp unit: $unit")
        }
    }

    /**
     * Both bounds on seconds are inclusive, and nanos must lie in [0, 1_000_000_000).
     */
    fun isValidTimestamp(nanos: Int, seconds: Long): Boolean {
        if (seconds < -62135596800L || seconds > 253402300799L) {
            return false
        }
        if (nanos < 0 || nanos >= 1_000_000_000L) {
            return false
        }
        return true
    }

    fun subtractSeconds(x: Timestamp, seconds: Long): Timestamp =
        if (seconds == 0L) x else
            ProtoTimestamps.timestampOf(x.nanos, Math.subtractExact(x.seconds, seconds))

    fun subtractDuration(t: Timestamp, seconds: Long, nanos: Long): Timestamp {
        if (nanos == 0L) {
            return subtractSeconds(t, seconds)
        }
        // For example, subtracting 3s 200ms from 10s 700ms gives diff 500_000_000, extra 0 and a
        // result of 7s 500ms.
        val diff = t.nanos - nanos
        val extra = diff / 1_000_000_000L
        val actualSeconds = Math.subtractExact(seconds, extra)
        val actualNanos = diff % 1_000_000_000L
        return ProtoTimestamps.timestampOf(actualNanos.toInt(), Math.subtractExact(t.seconds, actualSeconds))
    }

    fun addSeconds(x: Timestamp, seconds: Long): Timestamp =
        if (seconds == 0L) x else
            ProtoTimestamps.timestampOf(x.nanos, Math.addExact(x.seconds, seconds))

    fun addDuration(t: Timestamp, seconds: Long, nanos: Long): Timestamp {
        if (nanos == 0L) {
            return addSeconds(t, seconds)
        }
        // t.nanos is widened to Long here, so the sum cannot overflow Int. For example, 10s 800ms
        // plus 2s 500ms gives diff 1_300_000_000, carries 1 second into 13s and leaves 300_000_000
        // nanos.
        val diff = t.nanos + nanos
        val actualSeconds = Math.addExact(t.seconds, seconds)
        val extra = diff / 1_000_000_000L
        val actualNanos = diff % 1_000_000_000L
        return ProtoTimestamps.timestampOf(actualNanos.toInt(), Math.addExact(actualSeconds, extra))
    }
}
