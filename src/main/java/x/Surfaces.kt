package x

typealias w0_2 = camera.SurfaceRequest

/** Answers a request for a surface. */
fun interface l0_2 {
    fun a(surfaceRequest: w0_2)
}
