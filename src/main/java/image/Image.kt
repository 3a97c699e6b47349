package image

/**
 * Keeps [cause] so the underlying capture failure stays in the stack trace.
 */
class CaptureException(message: String, cause: Throwable?) : Exception(message, cause)

/** A captured image; closing it releases its buffer. */
fun interface ImageHandle : AutoCloseable
