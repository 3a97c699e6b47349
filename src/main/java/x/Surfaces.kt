package x

import camera.SurfaceRequest

/** Answers a request for a surface. */
fun interface SurfaceProvider {
    /**
     * A fun interface, so a lambda can be passed as the provider.
     */
    fun a(surfaceRequest: SurfaceRequest)
}
