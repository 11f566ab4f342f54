package com.dalvitro.evomessenger.push

/**
 * Seam over the platform push token source so [PushRegistrar] can be used with
 * any provider. The provider exposes its readiness through [available].
 */
interface PushTokenProvider {
    /** True when the push stack can supply a token. */
    val available: Boolean

    /** The installation's current push token, or null when unavailable. */
    suspend fun token(): String?

    /** Delete this installation's push registration on logout / session end. */
    fun delete()
}
