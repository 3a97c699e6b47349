package s4

import android.graphics.ImageDecoder

class d_2

/** Decodes into software bitmaps, whose pixels can be read and copied. */
class a_2(@Suppress("UNUSED_PARAMETER") holder: Any?) : ImageDecoder.OnHeaderDecodedListener {
    override fun onHeaderDecoded(decoder: ImageDecoder, info: ImageDecoder.ImageInfo, source: ImageDecoder.Source) {
        decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
    }
}
