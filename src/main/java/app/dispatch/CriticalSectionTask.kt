package app.dispatch

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.PersistableBundle
import android.util.Base64
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import synchronization.CriticalSection
import transport.TransportContext
import java.util.Objects

/** Schedules the upload of a transport context's events as a platform job, one job per context. */
class WorkScheduler(private val context: Context) {
    fun schedule(transport: TransportContext) {
        // Priority is stored by ordinal, so reordering the enum changes what stored jobs mean.
        val extras = PersistableBundle().apply {
            putString("backendName", transport.backendName)
            putInt("priority", transport.priority.ordinal)
            // Extras are optional; NO_WRAP keeps the Base64 text on one line.
            transport.extras?.let { putString("extras", Base64.encodeToString(it, Base64.NO_WRAP)) }
        }
        // The id comes only from the context's fields, with extras hashed by content, so
        // scheduling the same context again replaces its pending job.
        val id = Objects.hash(transport.backendName, transport.priority, transport.extras?.contentHashCode())
        val job = JobInfo.Builder(id, ComponentName(context, JobInfoSchedulerService::class.java))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setExtras(extras).build()
        context.getSystemService(JobScheduler::class.java)!!.schedule(job)
    }
}

/** Kind 3, the only one, schedules every transport context of the store that has events waiting. */
class CriticalSectionTask(private val target: Any?, @JvmField val kind: Int) : CriticalSection {
    override fun run(): Any? {
        // A target of any other type throws ClassCastException.
        val context = target as ExecutorContext
        context.callbacks.loadActiveContexts().forEach { context.listener.schedule(it) }
        return null
    }
}
