package output

import android.net.Uri
import camera.CaptureOutput

/** The outcome of a capture saved to [savedUri]. */
class OutputResult(@JvmField val savedUri: Uri?) : CaptureOutput
