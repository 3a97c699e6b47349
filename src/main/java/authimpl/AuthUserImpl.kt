/*
 * Holds a signed-in user's app name, uid and ID token as immutable fields.
 */
package authimpl

class AuthUserImpl(@JvmField val appName: String, @JvmField val uid: String, @JvmField val idToken: String)
