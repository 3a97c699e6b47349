/*
 * Three checks throw IllegalStateException when their condition is false, the verifier using
 * "Verification failed" for a null message; fail always throws AssertionError.
 */
package checks

object Checks {
    @JvmStatic
    fun require(message: String, condition: Boolean) {
        check(condition) { message }
    }

    /**
     * For example, fail("bad %d", 3) throws "INTERNAL ASSERTION FAILED: bad 3".
     */
    @JvmStatic
    fun fail(format: String, vararg args: Any?): Nothing =
        throw AssertionError("INTERNAL ASSERTION FAILED: " + format.format(*args))
}

object Check {
    @JvmStatic
    fun state(message: String, condition: Boolean) {
        check(condition) { message }
    }
}

object Verifier {
    @JvmStatic
    fun verify(message: String?, condition: Boolean) {
        check(condition) { message ?: "Verification failed" }
    }
}
