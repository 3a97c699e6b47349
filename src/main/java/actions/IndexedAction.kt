/*
 * Pairs a target object with an integer index, both public fields.
 */
package actions

class IndexedAction(@JvmField val target: Any?, @JvmField val index: Int)
