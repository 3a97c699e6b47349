// Stands in for Apache Tika's ExternalEmbedder, whose stream pump the callers run as a static helper.
package org.apache.tika.embedder

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

class ExternalEmbedder {
    companion object {
        /** Copies [input] to [output] until the end of the input; a failed copy just stops. */
        @JvmStatic
        fun copyStream(input: InputStream, output: OutputStream) {
            try {
                input.copyTo(output)
            } catch (ignored: IOException) {
            }
        }
    }
}
