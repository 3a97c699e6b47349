package x

typealias w0_2 = camera.SurfaceRequest

/** Answers a request for a surface. */
fun interface SurfaceProvider {
    fun a(surfaceRequest: w0_2)
}
