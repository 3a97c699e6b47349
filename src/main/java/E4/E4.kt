package E4

/** An error that replies with its own [code], [message] and [details]. */
class FlutterError(@JvmField val code: String, override val message: String?, @JvmField val details: Any?) : RuntimeException(message)

/**
 * Tells how a TypedLiveData value is to be read.
 */
enum class LiveDataType { CAMERA_STATE, ZOOM_STATE }

/** A live [value] and the [type] of state it holds. */
class TypedLiveData(@JvmField val value: Any?, @JvmField val type: LiveDataType)
