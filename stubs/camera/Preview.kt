// Stand-in for CameraX's Preview (no CameraX artifact is served): shows what the camera sees.
package androidx.camera.core

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper

/** Shows the camera's picture on a [SurfaceProvider] (e.g. a PreviewView), on the main thread. */
class Preview private constructor() : UseCase() {
    @Volatile
    private var surfaceProvider: SurfaceProvider? = null
    @Volatile
    private var shown: CameraImage? = null // the picture already handed out; the stand-in's pictures are still

    /** Where the picture is shown. */
    fun interface SurfaceProvider {
        /** Shows [frame]; called on the main thread. */
        fun onFrame(frame: Bitmap)
    }

    /** Sets where the picture is shown. */
    fun setSurfaceProvider(provider: SurfaceProvider) {
        surfaceProvider = provider
        shown = null
    }

    override fun onFrame(image: CameraImage) {
        val target = surfaceProvider ?: return
        if (shown === image) return
        shown = image
        Handler(Looper.getMainLooper()).post {
            target.onFrame(Bitmap.createBitmap(image.argb, image.width, image.height, Bitmap.Config.ARGB_8888))
        }
    }

    override fun onUnbound() {
        shown = null
    }

    /** Builds a [Preview]. */
    class Builder {
        /** The use case, not yet bound. */
        fun build() = Preview()
    }
}
