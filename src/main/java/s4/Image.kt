package s4

import android.graphics.ImageDecoder

class ImageInfo

/** Decodes into software bitmaps, whose pixels can be read and copied. */
class SoftwareAllocator(@Suppress("UNUSED_PARAMETER") holder: Any?) : ImageDecoder.OnHeaderDecodedListener {
    override fun onHeaderDecoded(decoder: ImageDecoder, info: ImageDecoder.ImageInfo, source: ImageDecoder.Source) {
        // Without this the decoder may choose hardware memory, whose pixels cannot be read.
        decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
    }
}
