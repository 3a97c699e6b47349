package app.fonts

import android.net.Uri

/** One font file of a provider; [resultCode] 0 means it was found. */
class FontInfo(@JvmField val uri: Uri, @JvmField val resultCode: Int)
