package com.dalvitro.evomessenger.chat

/**
 * Why an attachment download failed.
 */
enum class DownloadFailure {
    EXPIRED,

    FORBIDDEN,

    TOO_LARGE,

    NETWORK,

    STORAGE,

    /**
     * Catch-all for a failure that fits none of the entries above.
     */
    OTHER,
}
