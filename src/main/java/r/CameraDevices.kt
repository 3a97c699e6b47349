package r

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.os.Handler

class j_2(val characteristics: CameraCharacteristics)

/** A camera device with the parameters its callbacks run with (an n_2 before API 28). */
open class l_2(val device: CameraDevice, val params: Any?)

class m_2(device: CameraDevice, params: Any?) : l_2(device, params)

class n_2(val handler: Handler)
