package com.dalvitro.evomessenger.ui

import android.graphics.BitmapFactory

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import com.dalvitro.evomessenger.chat.AvatarLoader

/**
 * Decodes an avatar blob into an [ImageBitmap]. The image is DOWN-SAMPLED
 * via inSampleSize so a huge/decompression-bomb upload can't OOM the app — the
 * decoded size is capped to ~[TARGET_PX] px regardless of the source dimensions.
 */
object AvatarBitmap {
    const val TARGET_PX = 256

    /**
     * Upper bound on acceptable source dimensions. The decompression-bomb
     * protection comes from `inSampleSize` downscaling; this constant only
     * rejects images whose dimensions are absurd garbage.
     */
    const val MAX_SIDE = 8192

    /** [ByteArray] -> [ImageBitmap].
     *  Null — invalid data, dimensions outside 1..[MAX_SIDE], or a failed decode. */
    fun decode(bytes: ByteArray): ImageBitmap? {
        // This bounds-only pass fills outWidth/outHeight without allocating pixels. Both stay -1
        // on undecodable data.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // Reject decoded garbage BEFORE allocating a bitmap.
        if (!acceptable(bounds.outWidth, bounds.outHeight)) return null
        val opts = BitmapFactory.Options().apply {
            // For example, 4000x3000 gives min 3000 and sample 8, decoding to about 500x375.
            inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight)
        }
        // Null when the full decode fails despite acceptable bounds.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)?.asImageBitmap()
    }

    /** Dimension sanity gate: both sides must be positive and ≤ MAX_SIDE. This is
     *  NOT a security boundary — the decompression-bomb protection comes from
     *  [sampleSize]'s downscaling; this only rejects decoded garbage. */
    fun acceptable(width: Int, height: Int): Boolean =
        width in 1..MAX_SIDE && height in 1..MAX_SIDE

    /** Largest power-of-two inSampleSize keeping min(w,h) / sample ≥ [target]; 1 for non-positive input. */
    fun sampleSize(width: Int, height: Int, target: Int = TARGET_PX): Int {
        // Needed for the loop: with a non-positive target its condition would always hold.
        if (width <= 0 || height <= 0 || target <= 0) return 1
        var sample = 1
        val min = minOf(width, height)
        // Doubles while one more halving still leaves min at or above target, so a min of 256
        // yields 1.
        while (min / (sample * 2) >= target) sample *= 2
        return sample
    }

    /** Approx. bytes held by [b] (ARGB) — for the cache eviction cost. */
    fun sizeOf(b: ImageBitmap): Int = b.width * b.height * 4
}

/**
 * The avatar source for composables. Null when none is provided, in which case
 * no avatar image is loaded.
 */
val LocalAvatarLoader: ProvidableCompositionLocal<AvatarLoader<ImageBitmap>?> =
    compositionLocalOf<AvatarLoader<ImageBitmap>?> { null }
