// Stand-in for CameraX's UseCase (no CameraX artifact is served): common base that a bound camera feeds.
package androidx.camera.core

/** A task a bound camera feeds with what it sees ([Preview], [ImageAnalysis]). */
abstract class UseCase internal constructor() {
    /** The camera this use case is bound to, or null while unbound. */
    @Volatile
    internal var camera: Camera? = null

    /** Receives the camera's current picture; called on the camera's own thread. */
    internal abstract fun onFrame(image: CameraImage)

    /** Called once the camera lets go of this use case. */
    internal abstract fun onUnbound()
}
