// The measurement service is a stand-in: events are kept in memory and log lines go to android.util.Log.
package k2

import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import java.util.Collections
import java.util.concurrent.Executors

// The measurement event log; [events] holds (origin, name, parameters) of each logged event.
open class EventLog {
    val events: MutableList<Triple<String, String, Bundle?>> = Collections.synchronizedList(ArrayList())

    fun E(origin: String, name: String, params: Bundle?) {
        events.add(Triple(origin, name, params))
    }
}

// The measurement client; [y] is its service, or null before there is one.
class MeasurementClient(@JvmField val y: MeasurementService?, private val worker: Worker) : EventLog() {
    fun l() = worker
}

// A part of the measurement service, usable once the service has initialized it.
open class Component {
    @Volatile
    var initialized = false
}

// The measurement service; on the client side ([a] true) url events are not stored.
class MeasurementService(prefs: SharedPreferences, @JvmField val d: Config, private val clientSide: Boolean) {
    @JvmField
    val f = MeasurementLog()

    @JvmField
    val t = Worker()

    @JvmField
    val e = StoredPreferences(prefs)

    @JvmField
    val x: java.time.Clock = java.time.Clock.systemUTC()

    init {
        listOf(f, t, e).forEach { it.initialized = true }
    }

    fun a() = clientSide

    companion object {
        @JvmStatic
        fun j(component: Component?) {
            checkNotNull(component) { "Component not created" }
            check(component.initialized) { "Component not initialized: ${component.javaClass.name}" }
        }

        @JvmStatic
        fun h(component: Component?) = j(component)
    }
}

// The worker: one thread that runs the queued work in order.
class Worker : Component() {
    @Volatile
    private var thread: Thread? = null

    private val executor = Executors.newSingleThreadExecutor { Thread(it, "Measurement Worker").apply { isDaemon = true; thread = this } }

    fun J(task: Runnable) = executor.execute(task)

    fun A() = check(Thread.currentThread() === thread) { "Call expected from worker thread" }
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
    fun a(message: String) = write(message)

    fun b(arg: Any?, message: String) = write(message, arg)

    fun c(message: String, arg1: Any?, arg2: Any?) = write(message, arg1, arg2)

    fun d(message: String, arg1: Any?, arg2: Any?, arg3: Any?) = write(message, arg1, arg2, arg3)

    private fun write(message: String, vararg args: Any?) {
        Log.println(priority, "FA", if (args.isEmpty()) message else message + ": " + args.joinToString(", "))
    }
}

// The stored preferences: [J] the last url event and [K] when it was stored.
class StoredPreferences(prefs: SharedPreferences) : Component() {
    @JvmField
    val J = StringPref(prefs, "url_event")

    @JvmField
    val K = LongPref(prefs, "url_event_time")
}

class StringPref(private val prefs: SharedPreferences, private val key: String) {
    fun i(value: String) = prefs.edit().putString(key, value).apply()
}

// A stored long; 0 until one is stored.
class LongPref(private val prefs: SharedPreferences, private val key: String) {
    fun a() = prefs.getLong(key, 0L)

    fun b(value: Long) = prefs.edit().putLong(key, value).apply()
}

class ConfigFlag(val key: String, val defaultValue: Long)

// Flag values by flag key; a flag without one has its default.
class Config(private val values: Map<String, Long>) {
    fun I(@Suppress("UNUSED_PARAMETER") appId: String?, flag: ConfigFlag) = values[flag.key] ?: flag.defaultValue
}

object Flags {
    // How long a stored url event stays fresh, in milliseconds.
    @JvmField
    val i0 = ConfigFlag("measurement.url_event.ttl_ms", 86_400_000L)
}

class ServiceLogger(@JvmField val a: MeasurementService)

enum class ConsentStatus { UNINITIALIZED, POLICY, DENIED, GRANTED }

object ConsentCodes {
    // '+' is POLICY, '0' DENIED and '1' GRANTED; any other character is UNINITIALIZED.
    @JvmStatic
    fun e(c: Char) = when (c) {
        '+' -> ConsentStatus.POLICY
        '0' -> ConsentStatus.DENIED
        '1' -> ConsentStatus.GRANTED
        else -> ConsentStatus.UNINITIALIZED
    }
}
