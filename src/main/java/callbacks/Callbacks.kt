package callbacks

import app.recorder.SetupVideoTask
import com.google.common.util.concurrent.FutureCallback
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

/** Kind 16, the only one: the recorder takes the encoder of the configured session, or the error of its set-up. */
class CallbackAdapter(@JvmField val kind: Int, private val task: Any?, private val session: Any?, @JvmField val flag: Boolean) :
    FutureCallback<Any?> {
    override fun onSuccess(result: Any?) {
        (task as SetupVideoTask).recorder.videoEncoder = result
    }

    override fun onFailure(t: Throwable) {
        (task as SetupVideoTask).recorder.setupError = t
    }
}
