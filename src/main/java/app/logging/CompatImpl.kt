/*
 * Forwards debug and warn messages with a tag to the shared Logger.
 */
package app.logging

import logging.Logger

object CompatImpl {
    @JvmStatic
    fun debug(tag: String, message: String) = Logger.debug(tag, message)

    @JvmStatic
    fun warn(tag: String, message: String) = Logger.warn(tag, message)
}
