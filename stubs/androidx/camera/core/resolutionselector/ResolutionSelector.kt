// Stands in for CameraX's ResolutionSelector, which keeps its strategy in a.
package androidx.camera.core.resolutionselector

class ResolutionSelector(@JvmField val a: Any?)
