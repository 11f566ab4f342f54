package com.dalvitro.evomessenger.chat

import kotlinx.serialization.Serializable

/**
 * A QR grant: the token and when it expires.
 *
 * `toString()` deliberately reveals nothing so the bearer token cannot leak into logs.
 */
@Serializable
class QrToken(
    val token: String,
    val expiresAt: String,
) {
    /**
     * Omits expiresAt as well as token, so printing this never reveals either field.
     */
    override fun toString(): String = "QrToken()"
}
