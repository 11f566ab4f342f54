package com.dalvitro.evomessenger.push

/**
 * Pure device-token/app-version rules — client-side preflight for the
 * device-token endpoints.
 */
internal object DeviceRules {
    /** A usable FCM registration token: non-empty, ≤4096 chars, no whitespace. */
    fun tokenValid(token: String): Boolean =
        token.isNotEmpty() && token.length <= 4096 && token.none { it.isWhitespace() }

    /**
     * `app_version` is capped at 32 chars. Returns null when empty, over the cap
     * or containing a line break (so it can be omitted).
     */
    fun appVersionOrNull(v: String?): String? =
        if (v != null && v.isNotEmpty() && v.length <= 32 && v.none { it == '\n' || it == '\r' }) v else null
}
