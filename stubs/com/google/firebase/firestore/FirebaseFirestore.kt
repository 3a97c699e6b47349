// Stands in for the Firestore SDK's instance handle, with the fields the callers read.
package com.google.firebase.firestore

import android.content.Context

class FirebaseFirestore(@JvmField val b: Context, @JvmField val c: String, @JvmField val d: String)
