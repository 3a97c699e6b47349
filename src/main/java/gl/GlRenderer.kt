// Stand-in for the OpenGL renderer, which needs a GL context that this machine doesn't give. It keeps the state that
// its callers check (initialised, its GL thread, the input format its program is built for), counts rebuilds of the
// program, and encodes a blank frame for snapshots.
package gl

import android.graphics.Bitmap
import android.view.Surface
import camera.DynamicRangeInfo
import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicBoolean

enum class InputFormat { DEFAULT, YUV }

class JpegSnapshot(@JvmField val quality: Int, @JvmField val rotationDegrees: Int, @JvmField val jpeg: ByteArray)

class GlRenderer {
    @JvmField
    var dynamicRange: DynamicRangeInfo? = null

    @JvmField
    val initialized = AtomicBoolean()

    @JvmField
    var glThread: Thread? = null

    @JvmField
    var inputFormat = InputFormat.DEFAULT

    @JvmField
    var outputSurface: Surface? = null

    @JvmField
    var programBuilds = 0

    /** Initialises on the calling thread, which becomes the GL thread. */
    fun init(dynamicRange: DynamicRangeInfo) {
        // A second init fails, which keeps the GL thread recorded by the first.
        check(!initialized.get()) { "OpenGlRenderer is already initialized" }
        this.dynamicRange = dynamicRange
        // Later GL-thread checks compare against this thread, so init must run on the thread that
        // will render.
        glThread = Thread.currentThread()
        // This is set last, so a thread that reads true here also sees the dynamic range and
        // thread set above.
        initialized.set(true)
    }

    /** Rebuilds the program for the input format and draws to [surface]. */
    fun reconfigure(surface: Surface?) {
        outputSurface = surface
        // Counts every call, even one that passes the same surface again.
        programBuilds++
    }

    fun snapshot(quality: Int, rotationDegrees: Int): JpegSnapshot {
        val out = ByteArrayOutputStream()
        // The frame is a 1×1 blank bitmap. [quality] goes to the JPEG encoder, while the rotation
        // is only recorded.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, quality, out)
        return JpegSnapshot(quality, rotationDegrees, out.toByteArray())
    }
}

object GlChecks {
    @JvmStatic
    fun checkInitialized(flag: AtomicBoolean, expected: Boolean) {
        // For example, expected true with the flag false fails with "OpenGlRenderer is not
        // initialized".
        check(flag.get() == expected) { "OpenGlRenderer is ${if (expected) "not" else "already"} initialized" }
    }

    @JvmStatic
    fun checkGlThread(thread: Thread) {
        // Compares by identity, so only the very thread recorded at init passes.
        check(Thread.currentThread() === thread) { "Not in the GL thread" }
    }
}
