package com.dalvitro.evomessenger

/**
 * Paths of the API gateway used by the Android client.
 */
object Api {
    const val BASE = "/api"
    const val WS_PATH = "/ws/chat"
    /**
     * Deep-link return target: evomessenger://auth/callback.
     */
    const val APP_RETURN_PATH = "/callback"
    /**
     * Scheme and host must stay paired with APP_RETURN_PATH to form the return target.
     */
    const val APP_RETURN_SCHEME = "evomessenger"
    const val APP_RETURN_HOST = "auth"
}
