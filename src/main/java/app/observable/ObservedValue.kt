/*
 * Wraps one observed value, which may be null.
 */
package app.observable

class ObservedValue(@JvmField val value: Any?)
