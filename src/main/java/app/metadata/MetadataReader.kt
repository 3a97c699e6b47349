/*
 * Walks a font's table directory to the meta table, returning a slice over its emoji data.
 */
package app.metadata

import java.io.IOException
import java.nio.ByteBuffer

object MetadataReader {
    private const val META = 0x6D657461 // "meta"
    private const val EMOJI = 0x456D6A69 // "Emji"

    /** Finds the emoji metadata in the font's "meta" table; a font without it throws. */
    @JvmStatic
    fun readMetadata(font: ByteBuffer): ByteBuffer {
        // The table count is an unsigned 16-bit value at byte 4.
        val tables = font.getShort(4).toInt() and 0xFFFF
        for (i in 0..<tables) {
            // Records are 16 bytes starting at byte 12, so record 2 is at byte 44. Each record has
            // its tag first and its table offset at +8.
            val record = 12 + i * 16
            if (font.getInt(record) != META) continue
            val meta = font.getInt(record + 8)
            for (j in 0..<font.getInt(meta + 12)) {
                val map = meta + 16 + j * 12
                if (font.getInt(map) == EMOJI) {
                    val start = meta + font.getInt(map + 4)
                    return font.duplicate().apply { position(start); limit(start + font.getInt(map + 8)) }.slice()
                }
            }
        }
        throw IOException("Cannot read metadata.")
    }
}
