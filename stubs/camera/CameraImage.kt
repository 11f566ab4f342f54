// Stand-in camera's sensor: the picture it "sees" is an image file named by a system property.
package androidx.camera.core

import android.util.Log
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import javax.imageio.ImageIO

/** One picture the stand-in camera sees: ARGB pixels for the preview and a row-padded Y (luminance) plane. */
internal class CameraImage(val width: Int, val height: Int, val argb: IntArray) {
    /** Bytes per Y row: the width rounded up to 64, as camera hardware pads rows (so callers must honour it). */
    val rowStride = (width + 63) / 64 * 64

    /** The Y plane (BT.601 luma, transparency composited over white), padding bytes zero; never read directly. */
    val luma: ByteBuffer = ByteBuffer.allocateDirect(rowStride * height).also { buf ->
        for (y in 0 until height) for (x in 0 until width) {
            val p = argb[y * width + x]
            val a = p ushr 24
            val l = (77 * (p shr 16 and 0xFF) + 150 * (p shr 8 and 0xFF) + 29 * (p and 0xFF) + 128) shr 8
            buf.put(y * rowStride + x, ((l * a + 255 * (255 - a) + 127) / 255).toByte())
        }
    }

    companion object {
        /** System property naming the PNG/JPEG file the camera sees. */
        const val PROPERTY = "evomessenger.camera.image"
        private const val TAG = "CameraStandIn"

        /** Decodes the file named by [PROPERTY]; null (a camera that sees nothing) when unset or unreadable. */
        fun load(): CameraImage? {
            val path = System.getProperty(PROPERTY)
            if (path.isNullOrBlank()) return null.also { Log.w(TAG, "$PROPERTY is not set: the camera delivers no frames") }
            val image = try {
                ImageIO.read(File(path))
            } catch (e: IOException) {
                null
            } ?: return null.also { Log.w(TAG, "cannot read $path: the camera delivers no frames") }
            return CameraImage(image.width, image.height, image.getRGB(0, 0, image.width, image.height, null, 0, image.width))
        }
    }
}
