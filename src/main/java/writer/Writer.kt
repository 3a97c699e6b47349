/*
 * Converts one-based enum codes to ordinals and listens for images released by an ImageWriter.
 */
package writer

import android.media.ImageWriter

object Enums {
    /** Enum codes count from 1. */
    @JvmStatic
    fun ordinal(code: Int): Int = code - 1
}

fun interface ImageReleaseListener {
    fun onImageReleased(writer: ImageWriter)
}
