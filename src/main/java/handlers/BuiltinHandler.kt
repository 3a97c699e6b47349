/*
 * A handler identified by an integer code and nothing else.
 */
package handlers

class BuiltinHandler(@JvmField val code: Int)
