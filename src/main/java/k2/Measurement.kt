// The measurement service is a stand-in: events are kept in memory and log lines go to android.util.Log.
package k2

import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import java.util.Collections
import java.util.concurrent.Executors

// The measurement event log; [events] holds (origin, name, parameters) of each logged event.
open class S0_2 {
    val events: MutableList<Triple<String, String, Bundle?>> = Collections.synchronizedList(ArrayList())

    fun E(origin: String, name: String, params: Bundle?) {
        events.add(Triple(origin, name, params))
    }
}

// The measurement client; [y] is its service, or null before there is one.
class L1_2(@JvmField val y: r0_2?, private val worker: p0_2) : S0_2() {
    fun l() = worker
}

// A part of the measurement service, usable once the service has initialized it.
open class Component {
    @Volatile
    var initialized = false
}

// The measurement service; on the client side ([a] true) url events are not stored.
class r0_2(prefs: SharedPreferences, @JvmField val d: Config, private val clientSide: Boolean) {
    @JvmField
    val f = X_2()

    @JvmField
    val t = p0_2()

    @JvmField
    val e = g0_2(prefs)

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
class p0_2 : Component() {
    @Volatile
    private var thread: Thread? = null

    private val executor = Executors.newSingleThreadExecutor { Thread(it, "Measurement Worker").apply { isDaemon = true; thread = this } }

    fun J(task: Runnable) = executor.execute(task)

    fun A() = check(Thread.currentThread() === thread) { "Call expected from worker thread" }
}

// The log: level 1 is z, 2 is t, u or f, 3 is y, 4 is A and 5 is w, x or v.
class X_2 : Component() {
    @JvmField val f = V_2(Log.WARN)
    @JvmField val t = V_2(Log.WARN)
    @JvmField val u = V_2(Log.WARN)
    @JvmField val v = V_2(Log.ERROR)
    @JvmField val w = V_2(Log.ERROR)
    @JvmField val x = V_2(Log.ERROR)
    @JvmField val y = V_2(Log.INFO)
    @JvmField val z = V_2(Log.DEBUG)
    @JvmField val A = V_2(Log.VERBOSE)
}

// One log channel, writing "message: arg, …" at [priority].
class V_2(private val priority: Int) {
    fun a(message: String) = write(message)

    fun b(arg: Any?, message: String) = write(message, arg)

    fun c(message: String, arg1: Any?, arg2: Any?) = write(message, arg1, arg2)

    fun d(message: String, arg1: Any?, arg2: Any?, arg3: Any?) = write(message, arg1, arg2, arg3)

    private fun write(message: String, vararg args: Any?) {
        Log.println(priority, "FA", if (args.isEmpty()) message else message + ": " + args.joinToString(", "))
    }
}

// The stored preferences: [J] the last url event and [K] when it was stored.
class g0_2(prefs: SharedPreferences) : Component() {
    @JvmField
    val J = StringPref(prefs, "url_event")

    @JvmField
    val K = f0_2(prefs, "url_event_time")
}

class StringPref(private val prefs: SharedPreferences, private val key: String) {
    fun i(value: String) = prefs.edit().putString(key, value).apply()
}

// A stored long; 0 until one is stored.
class f0_2(private val prefs: SharedPreferences, private val key: String) {
    fun a() = prefs.getLong(key, 0L)

    fun b(value: Long) = prefs.edit().putLong(key, value).apply()
}

class ConfigFlag(val key: String, val defaultValue: Long)

// Flag values by flag key; a flag without one has its default.
class Config(private val values: Map<String, Long>) {
    fun I(@Suppress("UNUSED_PARAMETER") appId: String?, flag: ConfigFlag) = values[flag.key] ?: flag.defaultValue
}

object G_2 {
    // How long a stored url event stays fresh, in milliseconds.
    @JvmField
    val i0 = ConfigFlag("measurement.url_event.ttl_ms", 86_400_000L)
}

class l0_2(@JvmField val a: r0_2)

enum class z0_2 { UNINITIALIZED, POLICY, DENIED, GRANTED }

object C0 {
    // '+' is POLICY, '0' DENIED and '1' GRANTED; any other character is UNINITIALIZED.
    @JvmStatic
    fun e(c: Char) = when (c) {
        '+' -> z0_2.POLICY
        '0' -> z0_2.DENIED
        '1' -> z0_2.GRANTED
        else -> z0_2.UNINITIALIZED
    }
}
