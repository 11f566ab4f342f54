package com.dalvitro.evomessenger.ui

import com.dalvitro.evomessenger.auth.ApiException
import com.dalvitro.evomessenger.auth.ErrorCode
import java.io.ByteArrayOutputStream
import java.io.InputStream
import kotlin.text.Charsets

/**
 * Pure rules of the profile-photo flow: the client-side size budget, the magic-byte
 * sniff that refuses before any upload, the bounded read of a picked file, and the
 * mapping of upload errors to the notices the UI shows.
 */
object AvatarPhotoRules {
    /** 2 MiB. */
    const val MAX_BYTES = 2 * 1024 * 1024

    /** The same budget, human-readable ("2 MiB") for the hint line. */
    val MAX_SIZE_LABEL: String get() = "${MAX_BYTES / (1024 * 1024)} MiB"

    enum class Format { PNG, JPEG, WEBP }

    /**
     * The avatar formats, by magic bytes. Anything else (GIF, SVG, ...) yields null.
     */
    fun sniff(b: ByteArray): Format? = when {
        // Each length guard comes before the indexing, so short input falls through to null
        // instead of throwing.
        b.size >= 8 && b[0] == 0x89.toByte() && b[1] == 0x50.toByte() &&
            b[2] == 0x4E.toByte() && b[3] == 0x47.toByte() &&
            b[4] == 0x0D.toByte() && b[5] == 0x0A.toByte() &&
            b[6] == 0x1A.toByte() && b[7] == 0x0A.toByte() -> Format.PNG
        b.size >= 3 && b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte() &&
            b[2] == 0xFF.toByte() -> Format.JPEG
        // ISO-8859-1 maps each byte to one char, so the match is byte-exact; bytes 4 to 7 are not
        // checked.
        b.size >= 12 && String(b, 0, 4, Charsets.ISO_8859_1) == "RIFF" &&
            String(b, 8, 4, Charsets.ISO_8859_1) == "WEBP" -> Format.WEBP
        else -> null
    }

    /** The refusal a picked file would get, or null when it may be uploaded. */
    fun check(bytes: ByteArray): PhotoNotice? = when {
        // Size is checked first, so an oversized file is TOO_LARGE whatever its type; an empty
        // array fails the sniff as BAD_TYPE.
        bytes.size > MAX_BYTES -> PhotoNotice.TOO_LARGE
        sniff(bytes) == null -> PhotoNotice.BAD_TYPE
        else -> null
    }

    /**
     * Reads at most [MAX_BYTES] + 1 bytes and then stops. Memory stays bounded before
     * the size is known, and the one extra byte shows that the file is over budget, so
     * [check] refuses it as [PhotoNotice.TOO_LARGE].
     */
    fun readLimited(input: InputStream): ByteArray {
        val out = ByteArrayOutputStream()
        val chunk = ByteArray(16 * 1024)
        // One byte past the budget: 2,097,152 + 1 = 2,097,153, so an over-budget file comes back
        // longer than MAX_BYTES.
        var remaining = MAX_BYTES + 1
        while (remaining > 0) {
            // The length is capped at remaining, so the last read never overshoots; it is never 0,
            // so read returns at least 1 byte or -1.
            val read = input.read(chunk, 0, minOf(chunk.size, remaining))
            if (read < 0) break
            out.write(chunk, 0, read)
            remaining -= read
        }
        return out.toByteArray()
    }

    /**
     * The notice an upload or removal error maps to. Unclassified API errors are
     * [PhotoNotice.FAILED]; anything that is not an API error is [PhotoNotice.NETWORK].
     */
    fun noticeFor(e: Throwable): PhotoNotice = when (e) {
        is ApiException -> when (e.code) {
            ErrorCode.FILE_TOO_LARGE -> PhotoNotice.TOO_LARGE
            ErrorCode.FILE_TYPE_BLOCKED -> PhotoNotice.BAD_TYPE
            ErrorCode.IMAGE_DIMENSIONS_EXCEEDED -> PhotoNotice.DIMENSIONS
            ErrorCode.IMAGE_UNREADABLE -> PhotoNotice.UNREADABLE
            ErrorCode.STORAGE_FULL -> PhotoNotice.STORAGE_FULL
            ErrorCode.RATE_LIMITED -> PhotoNotice.RATE_LIMITED
            else -> PhotoNotice.FAILED
        }
        else -> PhotoNotice.NETWORK
    }
}
