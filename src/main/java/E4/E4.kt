package E4

/** An error that replies with its own [a] code, [b] message and [c] details. */
class FlutterError(@JvmField val a: String, @JvmField val b: String?, @JvmField val c: Any?) : RuntimeException(b)

enum class LiveDataType { CAMERA_STATE, ZOOM_STATE }

/** A live [value] and the [type] of state it holds. */
class TypedLiveData(@JvmField val value: Any?, @JvmField val type: LiveDataType)
