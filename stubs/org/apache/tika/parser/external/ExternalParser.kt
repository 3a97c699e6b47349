// Stands in for Apache Tika's ExternalParser, whose stream helpers the callers run as static methods.
package org.apache.tika.parser.external

import java.io.IOException
import java.io.InputStream

class ExternalParser {
    companion object {
        /** Writes [input] to the process's standard input and then closes it. */
        @JvmStatic
        fun b(process: Process, input: InputStream) {
            try {
                process.outputStream.use { input.copyTo(it) }
            } catch (ignored: IOException) {
            }
        }
    }
}
