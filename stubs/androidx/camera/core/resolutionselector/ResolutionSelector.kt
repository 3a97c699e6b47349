// Stands in for CameraX's ResolutionSelector, which keeps its resolution strategy.
package androidx.camera.core.resolutionselector

class ResolutionSelector(@JvmField val resolutionStrategy: Any?)
