package state

import androidx.lifecycle.B_2

class LiveDataSource(@JvmField val liveData: B_2)
