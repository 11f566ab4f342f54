package com.dalvitro.evomessenger.push

import com.dalvitro.evomessenger.Limits

/**
 * Pure device-token/app-version rules — client-side preflight for the
 * device-token endpoints.
 */
internal object DeviceRules {
    /** A usable FCM registration token: non-empty, ≤4096 chars, no whitespace. */
    fun tokenValid(token: String): Boolean =
        token.isNotEmpty() && token.length <= Limits.DEVICE_TOKEN_MAX && token.none { it.isWhitespace() }

    /**
     * `appVersion` is capped at 32 chars. Returns null when empty, over the cap
     * or containing a line break (so it can be omitted).
     */
    fun appVersionOrNull(v: String?): String? =
        if (v != null && v.isNotEmpty() && v.length <= Limits.DEVICE_APP_VERSION_MAX && v.none { it == '\n' || it == '\r' }) v else null
}
