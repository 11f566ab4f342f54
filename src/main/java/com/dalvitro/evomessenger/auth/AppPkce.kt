package com.dalvitro.evomessenger.auth

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import kotlin.text.Charsets

/**
 * App-side PKCE helper (SHA256 -> unpadded base64url). The app generates the
 * verifier, sends `challengeOf(verifier)` first, and later reveals the `verifier`
 * itself, so that `base64url(sha256(verifier)) == challenge` can be checked.
 */
object AppPkce {
    /**
     * 32 random bytes encode to 43 unpadded base64url characters.
     */
    private const val VERIFIER_BYTES = 32

    /** A fresh high-entropy verifier. ([random] is injectable.) */
    fun newVerifier(random: SecureRandom = SecureRandom()): String =
        ByteArray(VERIFIER_BYTES).also(random::nextBytes).base64Url()

    /** The challenge the app sends to start; = base64url(sha256(verifier)). */
    fun challengeOf(verifier: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(verifier.toByteArray(Charsets.US_ASCII))
            .base64Url()

    /**
     * Unpadded URL-safe output uses only A-Z, a-z, 0-9, '-' and '_', so the value never carries
     * '+', '/' or '='.
     */
    private fun ByteArray.base64Url(): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(this)
}
