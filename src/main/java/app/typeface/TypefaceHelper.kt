package app.typeface

import android.content.Context
import android.graphics.Typeface
import app.fonts.FontInfo

class TypefaceFactory {
    /** The typeface of the first font file, or null when it can't be read. */
    fun createFromFontInfo(context: Context, fonts: Array<FontInfo>, style: Int): Typeface? =
        try {
            // Only the first font is read, and an empty array gives null; the descriptor is closed
            // once the typeface is built.
            context.contentResolver.openFileDescriptor(fonts[0].uri, "r")?.use { Typeface.Builder(it.fileDescriptor).build() }
        } catch (e: Exception) {
            // Any failure, such as a missing file, gives null.
            null
        }
}

object TypefaceHelper {
    @JvmField
    val impl = TypefaceFactory()
}
