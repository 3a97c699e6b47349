package t1

import j3.JsonEncoderConfig

/**
 * Holds the encoder config that requests are encoded with.
 */
class EncoderHolder(@JvmField val encoder: JsonEncoderConfig)

/** The log transport backend: its read timeout in milliseconds and the encoder of its requests. */
class TransportBackend(@JvmField val readTimeout: Int, @JvmField val encoderHolder: EncoderHolder)
