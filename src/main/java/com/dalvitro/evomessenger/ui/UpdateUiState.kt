/*
 * Lists the stages and outcomes of an update check and download.
 */
package com.dalvitro.evomessenger.ui

enum class UpdateUiState {
    CHECKING,
    LATEST,
    AVAILABLE,
    CHECK_FAILED,
    DOWNLOADING,
    DOWNLOADED,
    DOWNLOAD_FAILED,
}
