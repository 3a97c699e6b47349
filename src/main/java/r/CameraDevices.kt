package r

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.os.Handler

class CameraCharacteristicsCompat(val characteristics: CameraCharacteristics)

/** A camera device with the parameters its callbacks run with (an HandlerParams before API 28). */
open class CameraDeviceCompat(val device: CameraDevice, val params: Any?)

class CameraDeviceCompat28(device: CameraDevice, params: Any?) : CameraDeviceCompat(device, params)

/**
 * Holds the Handler that camera callbacks run on before API 28.
 */
class HandlerParams(val handler: Handler)
