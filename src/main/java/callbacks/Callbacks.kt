package callbacks

import image.CaptureException
import java.io.File
import plugin.Replies
import plugin.Reply

abstract class BooleanListener {
    abstract fun onChanged(value: Boolean)
}

/** The callbacks of a capture saved to [file]: the outcome is sent to [reply]. */
class SaveCallbacks(@JvmField val file: File, @JvmField val reply: Reply) {
    fun onError(e: CaptureException) {
        Replies.sendError(reply, e)
    }
}
