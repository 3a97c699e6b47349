package app.repo

import android.graphics.Typeface
import java.nio.ByteBuffer

/** The emoji font and its metadata table. */
class MetadataRepo(@JvmField val typeface: Typeface, @JvmField val metadata: ByteBuffer)
