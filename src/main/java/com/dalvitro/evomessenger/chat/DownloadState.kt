package com.dalvitro.evomessenger.chat

import java.io.File

/**
 * Lifecycle of one attachment save.
 */
sealed interface DownloadState {
    /**
     * Bytes counted so far out of the expected total.
     */
    class Running(val done: Long, val total: Long) : DownloadState

    /**
     * The attachment has been saved to [file].
     */
    class Saved(val file: File, val contentType: String) : DownloadState {
        /**
         * Omits file and contentType, so logging this state never prints the file path or type.
         */
        override fun toString(): String = "Saved"
    }

    class Failed(val reason: DownloadFailure) : DownloadState {
        override fun toString(): String = "Failed($reason)"
    }
}
