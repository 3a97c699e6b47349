// Stands in for the Firestore SDK's instance handle, with the fields and calls the callers use.
package com.google.firebase.firestore

import android.content.Context
import client.ClientProvider
import com.google.android.gms.tasks.Task
import remote.RemoteStore
import remote.RemoteStoreTask

class FirebaseFirestore(@JvmField val b: Context, @JvmField val c: String, @JvmField val d: String) {
    @JvmField
    val k = ClientProvider(RemoteStore())

    /** Terminates this instance. */
    fun j(): Task<Void?> = k.terminate()

    /** Enables the network. */
    fun a(): Task<Void?> {
        k.ensureActive()
        return k.remoteStore.queue.submit(RemoteStoreTask(k.remoteStore, 0))
    }
}
