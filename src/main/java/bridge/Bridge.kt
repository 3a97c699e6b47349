package bridge

/** The reply to a platform-channel call. */
interface CallResult {
    fun succeed()

    fun succeedWith(value: Any?)

    fun error(error: Throwable)
}

class UserRequest(@JvmField val appName: String)

interface TokenCallback {
    fun success(message: Map<String, Any?>)

    fun error(error: errors.AuthError)
}
