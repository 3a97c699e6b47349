/*
 * An IOException carrying a message and a nullable cause.
 */
package datastore

import java.io.IOException

class DataCorruptionException(message: String, cause: Throwable?) : IOException(message, cause)
