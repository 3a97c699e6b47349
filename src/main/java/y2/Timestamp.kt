/*
 * Holds a seconds count and a nanoseconds count, compared by value as a data class.
 */
package y2

data class Timestamp(val seconds: Long, val nanoseconds: Int)
