/*
 * Holds a reference to a CameraImpl as a public field.
 */
package app.camera2

import app.camera.CameraImpl

class RetryTask(@JvmField val camera: CameraImpl)
