package encoder

class EncodeFailure(message: String?, cause: Throwable?) : Exception(message, cause)

interface EncoderListener {
    fun onFailure(failure: EncodeFailure)
}
