/*
 * Runs a kind 0 TaskRunner through an ExecutorContext and checks that only the transport context
 * with a stored event, backend cct, ends up as a pending JobScheduler job.
 */
package app.dispatch

import android.app.job.JobScheduler
import app.persistence.SqlEventStore
import eventstore.EventStoreConfig
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*

@RunWith(RobolectricTestRunner::class)
class ExecutorContextTest {
    @Test
    fun schedulesActiveContexts() {
        val app = RuntimeEnvironment.getApplication()
        val store = SqlEventStore(app, null, EventStoreConfig(1))
        store.getDatabase().execSQL("INSERT INTO transport_contexts VALUES (1, 'cct', 2, NULL), (2, 'idle', 0, NULL)")
        store.getDatabase().execSQL("INSERT INTO events VALUES (1, 1, 'log', x'00')")
        // The lambda executor runs each task on the calling thread, so the job is scheduled before
        // the assertion reads it.
        val context = ExecutorContext({ it.run() }, store, WorkScheduler(app), store)
        context.executor.execute(TaskRunner(context, 0))
        assertEquals("cct", app.getSystemService(JobScheduler::class.java)!!.allPendingJobs.single().extras.getString("backendName"))
    }
}
