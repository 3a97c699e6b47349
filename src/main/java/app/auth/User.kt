/*
 * A user keyed by id; users with equal ids, null included, compare equal.
 */
package app.auth

data class User(@JvmField val id: String?)
