package com.dalvitro.evomessenger.ui.qr

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.ChecksumException
import com.google.zxing.DecodeHintType
import com.google.zxing.EncodeHintType
import com.google.zxing.FormatException
import com.google.zxing.LuminanceSource
import com.google.zxing.NotFoundException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/**
 * QR encoding to a module matrix and decoding from a luminance source,
 * built on ZXing.
 */
object QrCode {

    /** Square module matrix: `get(x,y)` is a filled module. */
    class Matrix(
        val size: Int,
        private val bits: BooleanArray,
    ) {
        /**
         * Row-major: in a size-21 matrix, (x=2, y=1) reads index 23.
         */
        operator fun get(x: Int, y: Int): Boolean = bits[y * size + x]

        override fun toString(): String = "QrMatrix($size)"
    }

    fun encode(text: String): Matrix {
        // Empty text fails here with IllegalArgumentException before reaching ZXing.
        require(text.isNotEmpty()) { "empty" }
        val hints =
            mapOf(
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                // No quiet zone in the matrix itself.
                EncodeHintType.MARGIN to 0,
                EncodeHintType.CHARACTER_SET to "UTF-8",
            )
        val matrix =
            QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, hints)
        val bits = BooleanArray(matrix.width * matrix.height)
        for (y in 0 until matrix.height) {
            for (x in 0 until matrix.width) {
                bits[y * matrix.width + x] = matrix[x, y]
            }
        }
        // QR codes are square, so the width serves as the size.
        return Matrix(matrix.width, bits)
    }

    /**
     * Returns null when no readable QR code is found; other exceptions propagate.
     */
    fun decode(source: LuminanceSource): String? {
        val reader = QRCodeReader()
        return try {
            reader.decode(
                BinaryBitmap(HybridBinarizer(source)),
                // Only QR codes are accepted.
                mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE)),
            ).text
        } catch (_: NotFoundException) {
            null
        } catch (_: ChecksumException) {
            null
        } catch (_: FormatException) {
            null
        } finally {
            // The reader keeps per-scan state; reset it after every attempt.
            reader.reset()
        }
    }
}
