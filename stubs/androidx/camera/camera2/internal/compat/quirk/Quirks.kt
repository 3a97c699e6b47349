// Stands in for two CameraX Camera2 device quirks; a B0.Quirks quirk list holds those that a camera or device has.
package androidx.camera.camera2.internal.compat.quirk

// The flash of the camera with [cameraCharacteristics] only fires for 3A when the torch is on.
class TorchFlashRequiredFor3aUpdateQuirk(@JvmField val cameraCharacteristics: r.CameraCharacteristicsCompat)

class ExtraCroppingQuirk
