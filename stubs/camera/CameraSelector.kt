// Stand-in for CameraX's CameraSelector (no CameraX artifact is served): names the one camera the stand-in has.
package androidx.camera.core

/** Chooses a camera to bind; the stand-in has a single back camera, so only [DEFAULT_BACK_CAMERA] exists. */
class CameraSelector private constructor() {
    companion object {
        /** The back camera, whose pictures come from the image named by `evomessenger.camera.image`. */
        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}
