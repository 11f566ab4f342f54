package com.dalvitro.evomessenger

/**
 * Shared numeric limits used across the client.
 */
object Limits {
    /**
     * 50 * 1024 * 1024 = 52,428,800 bytes, typed Long.
     */
    const val FILE_MAX_BYTES = 50L * 1024 * 1024
    const val MESSAGE_TEXT_MAX = 4096
    const val DEVICE_TOKEN_MAX = 4096
    const val DEVICE_APP_VERSION_MAX = 32
    const val GROUP_NAME_MAX = 50
    const val GROUP_MEMBERS_MAX = 10
    const val MESSAGES_PAGE = 200

    /**
     * Millisecond values: 30_000 is 30 s, 2_000 is 2 s.
     */
    const val REFRESH_SKEW_MS = 30_000L

    const val CONN_SHOW_AFTER_MS = 2_000L

    /** How long the "Connected" state shows, then auto-hides. */
    const val CONN_CONNECTED_SHOW_MS = 1_000L

    const val WS_ACK_TIMEOUT_MS = 10_000L

    const val WS_RECONNECT_STEPS = 5
}
