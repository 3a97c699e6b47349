// Stands in for Firebase Authentication's exception, with its error code.
package com.google.firebase.auth

class FirebaseAuthException(@JvmField val errorCode: String, message: String) : Exception(message)
