package callbacks

import app.recorder.SetupVideoTask
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.common.util.concurrent.FutureCallback
import image.CaptureException
import java.io.File
import plugin.Replies
import plugin.Reply

abstract class BooleanListener {
    abstract fun onChanged(value: Boolean)
}

/** Collects the results that an engine channel delivers to it. */
class ResultCollector {
    @JvmField
    val results = java.util.concurrent.CopyOnWriteArrayList<Any?>()

    fun collect(result: Any?) {
        // CopyOnWriteArrayList lets results be added from any thread while others read them.
        results.add(result)
    }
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
    /**
     * Assumes task is a SetupVideoTask; any other value throws ClassCastException.
     */
    override fun onSuccess(result: Any?) {
        (task as SetupVideoTask).recorder.videoEncoder = result
    }

    /**
     * The failure is stored on the recorder, not rethrown.
     */
    override fun onFailure(t: Throwable) {
        (task as SetupVideoTask).recorder.setupError = t
    }
}

/** Kind 17, the only one: drives a unary call that sends [request], and completes [source] with its response or the call task's failure. */
class RpcCompletionListener(
    private val connection: x3.GrpcConnection,
    private val source: TaskCompletionSource<Any?>,
    private val request: Any?,
    @JvmField val kind: Int
) : OnCompleteListener<Any?> {
    override fun onComplete(task: Task<Any?>) {
        // A failed call task fails source at once, and no call is started.
        if (!task.isSuccessful) return source.setException(task.exception!!)
        val call = task.result as grpc.ClientCall
        call.start(object : grpc.CallListener {
            // A unary call sends one message, and that message completes source.
            override fun onMessage(message: Any?) = source.setResult(message)

            override fun onClose(error: Exception?) {
                // A close with no error and no message leaves source incomplete.
                if (error != null) source.setException(error)
            }
        })
        // The listener is attached before sending so the response cannot be missed. The half-close
        // marks this request as the only one.
        call.sendMessage(request)
        call.halfClose()
    }
}
