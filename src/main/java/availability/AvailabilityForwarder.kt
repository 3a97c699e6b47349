package availability

import android.hardware.camera2.CameraManager

/** Passes camera availability events on to [callback]. */
class AvailabilityForwarder(@JvmField val callback: CameraManager.AvailabilityCallback)
