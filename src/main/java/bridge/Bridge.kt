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

/** The host of the image capture use case. */
class CaptureHost(@JvmField val useCase: Any?)

interface Reply {
    fun success(result: Any?)

    /**
     * Unlike CallResult and TokenCallback, the error arrives as a map, not a Throwable.
     */
    fun error(error: Map<String, Any?>)
}
