/*
 * Holds one LiveData; the class adds no behaviour of its own.
 */
package state

import androidx.lifecycle.LiveData

class LiveDataSource(@JvmField val liveData: LiveData)
