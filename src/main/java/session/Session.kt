package session

import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

/** A capture session: it starts only once prepared. */
class CaptureSession {
    @JvmField
    @Volatile
    var state = "idle"

    fun prepare() {
        // Preparing a second time throws, even after start().
        check(state == "idle") { "The session was already prepared" }
        state = "prepared"
    }

    fun start(): ListenableFuture<Void?> {
        // A wrong state fails the future instead of throwing. Starting twice fails the same way.
        if (state != "prepared") return Futures.immediateFailedFuture(IllegalStateException("The session is not prepared"))
        state = "started"
        return Futures.immediateFuture(null)
    }
}

/** Kind 15, the only one: once the channel is ready, makes a call of [method] on it; a failed channel passes its failure on. */
class ChannelContinuation(@JvmField val kind: Int, private val callProvider: x3.CallProvider, private val method: grpc.MethodDescriptor?) :
    Continuation<Any?, Task<Any?>> {
    /**
     * method must be non-null when the channel succeeds. A failed task passes its own exception
     * on.
     */
    override fun then(task: Task<Any?>): Task<Any?> =
        if (task.isSuccessful) Tasks.forResult((task.result as grpc.Channel).newCall(method!!)) else Tasks.forException(task.exception!!)
}
