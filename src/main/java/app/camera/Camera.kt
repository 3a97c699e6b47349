/*
 * CameraController keeps use-case attach states in insertion order and rebuilds sessionUseCases
 * from them. The other types hold pending capture-result checks, capture sessions and state-code
 * conversion.
 */
package app.camera

import android.hardware.camera2.TotalCaptureResult
import android.util.Log
import app.dispatch3.UseCaseState

/**
 * For example, code 4 becomes ordinal 3.
 */
object StateOrdinals {
    /** State codes count from 1. */
    @JvmStatic
    fun ordinalOf(state: Int): Int = state - 1
}

fun interface CaptureResultCheck {
    fun matches(result: TotalCaptureResult): Boolean
}

class CaptureResultListener {
    @JvmField
    val pendingChecks = HashSet<CaptureResultCheck>()
}

class UseCaseAttachState {
    @JvmField
    val attachStates = LinkedHashMap<String, UseCaseState>()
}

class CameraController {
    @JvmField
    val useCaseAttachState = UseCaseAttachState()

    /** The use cases that the capture session serves: those both attached and active. */
    @JvmField
    var sessionUseCases: List<String> = emptyList()

    fun debugLog(message: String, t: Throwable?) {
        Log.d("Camera2CameraImpl", message, t)
    }

    fun updateCaptureSession() {
        // Keeps the map's insertion order; a use case that is attached but inactive, or active but
        // detached, is left out.
        sessionUseCases = useCaseAttachState.attachStates.filterValues { it.attached && it.active }.keys.toList()
    }
}

class CaptureSession(@JvmField val id: Int)

fun interface SessionHandler {
    fun onSession(session: CaptureSession)
}
