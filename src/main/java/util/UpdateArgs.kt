package util

import docs.KeyPath

/**
 * For field a, value 1 and more [b, 2] the list is [a, 1, b, 2]; more is appended as given.
 */
object UpdateArgs {
    /** The first field and value, followed by the alternating fields and values of [more]. */
    @JvmStatic
    fun collect(field: KeyPath, value: Any?, more: Array<Any?>): List<Any?> = listOf(field, value) + more
}

object ErrorUtils {
    /** The details of an error event: the error's code and message. */
    @JvmStatic
    fun toDetails(e: Exception): Map<String, Any?> = errors.ExceptionConverter.convert(e)
}
