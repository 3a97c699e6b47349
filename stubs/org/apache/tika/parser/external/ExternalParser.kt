// Stands in for Apache Tika's ExternalParser, whose stream helpers the callers run as static methods.
package org.apache.tika.parser.external

import java.io.IOException
import java.io.InputStream
import org.apache.tika.metadata.Metadata

class ExternalParser {
    /** Patterns over the external tool's output lines, each with the metadata name its first group is stored as. */
    @JvmField
    var metadataPatterns: Map<Regex, String> = emptyMap()

    companion object {
        /** Reads [stream] to its end, discarding what it gives, so the process writing it never blocks; then closes it. */
        @JvmStatic
        fun drain(stream: InputStream) {
            try {
                stream.use { it.copyTo(java.io.OutputStream.nullOutputStream()) }
            } catch (ignored: IOException) {
            }
        }

        /** Writes [input] to the process's standard input and then closes it. */
        @JvmStatic
        fun writeToProcess(process: Process, input: InputStream) {
            try {
                process.outputStream.use { input.copyTo(it) }
            } catch (ignored: IOException) {
            }
        }

        /** Reads the tool's output and stores what the parser's patterns extract. */
        @JvmStatic
        fun extractMetadata(parser: ExternalParser, stream: InputStream, metadata: Metadata) {
            try {
                stream.bufferedReader().forEachLine { line ->
                    for ((pattern, name) in parser.metadataPatterns) {
                        // A later match replaces the stored value, while Tika's parser adds each
                        // match as another value.
                        pattern.find(line)?.let { m -> metadata.set(name, m.groupValues.getOrElse(1) { m.value }) }
                    }
                }
            } catch (ignored: IOException) {
            }
        }
    }
}
