// Stand-in for CameraX's PreviewView (no CameraX artifact is served): an ImageView showing the camera's picture.
package androidx.camera.view

import android.content.Context
import android.widget.ImageView
import androidx.camera.core.Preview

/** View showing what a bound [Preview] sees, scaled to fill and centre-cropped. */
class PreviewView(context: Context) : ImageView(context) {
    /** Hand this to [Preview.setSurfaceProvider]; it puts each picture into this view. */
    val surfaceProvider = Preview.SurfaceProvider(::setImageBitmap)

    init {
        scaleType = ScaleType.CENTER_CROP
    }
}
