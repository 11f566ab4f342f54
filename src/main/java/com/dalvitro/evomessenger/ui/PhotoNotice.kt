package com.dalvitro.evomessenger.ui

/**
 * Outcome of the last photo change: [key] is the string key of its message, [failure] marks an error.
 */
@Suppress("unused")
enum class PhotoNotice(val key: String, val failure: Boolean) {
    /**
     * Only UPLOADED and REMOVED have `failure` false; every other entry marks an error outcome.
     */
    UPLOADED("account.photoUploaded", false),
    REMOVED("account.photoRemoved", false),
    BAD_TYPE("account.photoBadType", true),
    TOO_LARGE("account.photoTooLarge", true),
    DIMENSIONS("account.photoDimensions", true),
    UNREADABLE("account.photoUnreadable", true),
    STORAGE_FULL("account.photoStorageFull", true),
    RATE_LIMITED("account.photoRateLimited", true),
    FAILED("account.photoFailed", true),
    NETWORK("account.photoNetwork", true),
}
