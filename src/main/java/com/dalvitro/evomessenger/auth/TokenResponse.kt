package com.dalvitro.evomessenger.auth

import kotlinx.serialization.Serializable

/**
 * Token payload returned by the auth endpoints; only the fields this client
 * uses.
 */
@Serializable
class TokenResponse(
    val userId: String? = null,
    val accessToken: String,
    val refreshToken: String? = null,
    val accessExpiresAt: String,
    val realm: String? = null,
) {
    /**
     * accessToken and refreshToken must never appear in any log, trace,
     * or error message, so this toString carries no fields at all.
     */
    override fun toString(): String = "TokenResponse()"
}
