/*
 * Pairs an optional image writer with an active flag starting true.
 */
package app.imaging

import android.media.ImageWriter
import java.util.concurrent.atomic.AtomicBoolean

class WriterState(@JvmField val imageWriter: ImageWriter?) {
    @JvmField
    val active = AtomicBoolean(true)
}
