// The measurement service is a stand-in: events are kept in memory and log lines go to android.util.Log.
package k2

import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import java.util.Collections
import java.util.concurrent.Executors

// The measurement event log; [events] holds (origin, name, parameters) of each logged event.
open class EventLog {
    /**
     * Adds may come from any thread. Iterating still has to hold the list's own lock.
     */
    val events: MutableList<Triple<String, String, Bundle?>> = Collections.synchronizedList(ArrayList())

    fun logEvent(origin: String, name: String, params: Bundle?) {
        events.add(Triple(origin, name, params))
    }
}

// The measurement client; [service] is its service, or null before there is one.
class MeasurementClient(@JvmField val service: MeasurementService?, private val worker: Worker) : EventLog() {
    fun worker() = worker
}

// A part of the measurement service, usable once the service has initialized it.
open class Component {
    @Volatile
    var initialized = false
}

// The measurement service; on the client side ([isClientSide] true) url events are not stored.
class MeasurementService(prefs: SharedPreferences, @JvmField val config: Config, private val clientSide: Boolean) {
    @JvmField
    val log = MeasurementLog()

    @JvmField
    val worker = Worker()

    @JvmField
    val preferences = StoredPreferences(prefs)

    /**
     * A UTC system clock. Its millis count from the epoch whatever the zone.
     */
    @JvmField
    val clock: java.time.Clock = java.time.Clock.systemUTC()

    init {
        // The service marks its own parts ready at once, so checkInitialized passes for them from
        // construction on.
        listOf(log, worker, preferences).forEach { it.initialized = true }
    }

    fun isClientSide() = clientSide

    companion object {
        @JvmStatic
        fun checkInitialized(component: Component?) {
            // A null component fails with "Component not created" before the initialised check
            // runs.
            checkNotNull(component) { "Component not created" }
            check(component.initialized) { "Component not initialized: ${component.javaClass.name}" }
        }
    }
}

// The worker: one thread that runs the queued work in order.
class Worker : Component() {
    @Volatile
    private var thread: Thread? = null

    /**
     * The factory records the thread it makes, for checkOnWorkerThread. Until the first task
     * starts that thread, it is null and every check fails.
     */
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "Measurement Worker").apply { isDaemon = true; thread = this } }

    fun execute(task: Runnable) = executor.execute(task)

    fun checkOnWorkerThread() = check(Thread.currentThread() === thread) { "Call expected from worker thread" }
}

// The log: level 1 is z, 2 is t, u or f, 3 is y, 4 is A and 5 is w, x or v.
class MeasurementLog : Component() {
    @JvmField val f = LogChannel(Log.WARN)
    @JvmField val t = LogChannel(Log.WARN)
    @JvmField val u = LogChannel(Log.WARN)
    @JvmField val v = LogChannel(Log.ERROR)
    @JvmField val w = LogChannel(Log.ERROR)
    @JvmField val x = LogChannel(Log.ERROR)
    @JvmField val y = LogChannel(Log.INFO)
    @JvmField val z = LogChannel(Log.DEBUG)
    @JvmField val A = LogChannel(Log.VERBOSE)
}

// One log channel, writing "message: arg, …" at [priority].
class LogChannel(private val priority: Int) {
    fun log(message: String) = write(message)

    /**
     * In this overload the argument comes before the message.
     */
    fun log(arg: Any?, message: String) = write(message, arg)

    fun log(message: String, arg1: Any?, arg2: Any?) = write(message, arg1, arg2)

    fun log(message: String, arg1: Any?, arg2: Any?, arg3: Any?) = write(message, arg1, arg2, arg3)

    private fun write(message: String, vararg args: Any?) {
        // For example, log("Upload failed", 3, "x") writes "Upload failed: 3, x" under tag "FA".
        Log.println(priority, "FA", if (args.isEmpty()) message else message + ": " + args.joinToString(", "))
    }
}

// The stored preferences: [urlEvent] the last url event and [urlEventTime] when it was stored.
class StoredPreferences(prefs: SharedPreferences) : Component() {
    @JvmField
    val urlEvent = StringPref(prefs, "url_event")

    @JvmField
    val urlEventTime = LongPref(prefs, "url_event_time")
}

class StringPref(private val prefs: SharedPreferences, private val key: String) {
    /**
     * apply writes to disk in the background. A read right after already sees the new value.
     */
    fun set(value: String) = prefs.edit().putString(key, value).apply()
}

// A stored long; 0 until one is stored.
class LongPref(private val prefs: SharedPreferences, private val key: String) {
    fun get() = prefs.getLong(key, 0L)

    fun set(value: Long) = prefs.edit().putLong(key, value).apply()
}

class ConfigFlag(val key: String, val defaultValue: Long)

// Flag values by flag key; a flag without one has its default.
class Config(private val values: Map<String, Long>) {
    /**
     * For example, with no entry for measurement.url_event.ttl_ms the ttl is 86400000.
     */
    fun getLong(@Suppress("UNUSED_PARAMETER") appId: String?, flag: ConfigFlag) = values[flag.key] ?: flag.defaultValue
}

/**
 * 86,400,000 ms is 24 hours.
 */
object Flags {
    // How long a stored url event stays fresh, in milliseconds.
    @JvmField
    val urlEventTtl = ConfigFlag("measurement.url_event.ttl_ms", 86_400_000L)
}

class ServiceLogger(@JvmField val service: MeasurementService)

enum class ConsentStatus { UNINITIALIZED, POLICY, DENIED, GRANTED }

object ConsentCodes {
    // '+' is POLICY, '0' DENIED and '1' GRANTED; any other character is UNINITIALIZED.
    @JvmStatic
    fun fromChar(c: Char) = when (c) {
        '+' -> ConsentStatus.POLICY
        '0' -> ConsentStatus.DENIED
        '1' -> ConsentStatus.GRANTED
        else -> ConsentStatus.UNINITIALIZED
    }
}
