/*
 * Thrown by JsonWriter when a value has no encoder; carries only a message.
 */
package h3

class EncodingException(message: String) : Exception(message)
