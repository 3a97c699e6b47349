package operations

import com.google.android.gms.tasks.Task
import core.Transaction

/** The update function of a transaction: it reads and writes through the transaction and ends with a task. */
fun interface RequestFunction {
    fun apply(transaction: Transaction): Task<*>
}
