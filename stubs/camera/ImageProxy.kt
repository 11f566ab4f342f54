// Stand-in for CameraX's ImageProxy (no CameraX artifact is served): one analysis frame.
package androidx.camera.core

import java.nio.ByteBuffer

/** One camera frame handed to an [ImageAnalysis.Analyzer]; it must be closed for the next frame to come. */
interface ImageProxy : AutoCloseable {
    /** Frame width in pixels. */
    val width: Int

    /** Frame height in pixels. */
    val height: Int

    /** The frame's planes; plane 0 is Y (luminance). */
    val planes: Array<PlaneProxy>

    /** Gives the frame back to the camera. */
    override fun close()

    /** One plane of a frame. */
    interface PlaneProxy {
        /** The plane's bytes, row after row, each row [rowStride] bytes long. */
        val buffer: ByteBuffer

        /** Bytes from the start of one row to the start of the next (at least the width). */
        val rowStride: Int
    }
}
