package com.dalvitro.evomessenger.update

import java.io.File

/**
 * Outcome of an update download.
 *   * [Verified]     — downloaded and verified; carries the version and the cached file.
 *   * [Rejected]     — refused for a [RejectReason].
 *   * [HashMismatch] — the downloaded APK's SHA-256 didn't match.
 *   * [Failed]       — the download failed.
 */
sealed interface DownloadResult {
    /**
     * install turns this file into a FileProvider URI, so it has to lie under that provider's
     * shared paths.
     */
    data class Verified(val version: String, val file: File) : DownloadResult
    data class Rejected(val reason: RejectReason) : DownloadResult
    data object HashMismatch : DownloadResult
    data object Failed : DownloadResult
}
