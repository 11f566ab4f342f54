package com.dalvitro.evomessenger.chat

import com.dalvitro.evomessenger.Limits
import com.dalvitro.evomessenger.auth.ApiException
import com.dalvitro.evomessenger.auth.Unreachable
import com.dalvitro.evomessenger.design.Copy
import com.dalvitro.evomessenger.net.DownloadTooLarge
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * Downloads attachment [ref] of room [roomId] into a file from [store], reporting progress via
 * [onProgress]. Attachments over 50 MB are not downloaded; on error the partial file is deleted.
 */
suspend fun downloadAttachment(
    api: ChatApi,
    store: AttachmentStore,
    roomId: String,
    ref: AttachmentRef,
    onProgress: (DownloadState) -> Unit,
): DownloadState {
    if (ref.size > Limits.FILE_MAX_BYTES) return DownloadState.Failed(DownloadFailure.TOO_LARGE)
    val maxBytes = if (ref.size > 0) ref.size else Limits.FILE_MAX_BYTES

    var target: File? = null
    onProgress(DownloadState.Running(0, ref.size))
    return try {
        api.download(roomId, ref.id, maxBytes) {
            val file = store.create(ref.name) ?: throw StorageWriteException()
            target = file
            CountingStorageStream(file.outputStream()) { done ->
                onProgress(DownloadState.Running(done, ref.size))
            }
        }
        val saved = target ?: throw StorageWriteException()
        DownloadState.Saved(saved, ref.contentType)
    } catch (e: CancellationException) {
        target?.delete() // do not leave a partly written file behind
        throw e
    } catch (e: Exception) {
        target?.delete() // the write may have stopped mid-file
        DownloadState.Failed(classify(e))
    }
}

fun classify(e: Exception): DownloadFailure = when {
    e is DownloadTooLarge -> DownloadFailure.TOO_LARGE
    e is StorageWriteException -> DownloadFailure.STORAGE
    e is ApiException && e.status == 404 -> DownloadFailure.EXPIRED
    e is ApiException && e.status == 403 -> DownloadFailure.FORBIDDEN
    e is ApiException && e.status >= 500 -> DownloadFailure.NETWORK
    e is ApiException -> DownloadFailure.OTHER
    // Unreachable counts as a network error.
    e is IOException || e is Unreachable ->
        DownloadFailure.NETWORK
    else -> DownloadFailure.OTHER
}

/**
 * Download status text; null means the download has not started yet.
 */
fun downloadStatusText(s: DownloadState?): String = when (s) {
    null -> Copy.t("chat.downloadHint")
    is DownloadState.Running -> if (s.total > 0) {
        val pct = (s.done * 100 / s.total).coerceIn(0, 100)
        Copy.t("chat.downloadProgress", "percent" to pct.toString())
    } else Copy.t("chat.downloadProgressUnknown")
    is DownloadState.Saved -> Copy.t("chat.downloadDone")
    is DownloadState.Failed -> Copy.t(
        when (s.reason) {
            DownloadFailure.TOO_LARGE -> "chat.downloadTooLarge"
            DownloadFailure.EXPIRED -> "chat.downloadExpired"
            DownloadFailure.FORBIDDEN -> "chat.downloadForbidden"
            DownloadFailure.NETWORK -> "chat.downloadNetwork"
            DownloadFailure.STORAGE -> "chat.downloadStorage"
            DownloadFailure.OTHER -> "chat.downloadFail"
        },
    )
}

/**
 * Whether to start a download: not while one is already running, and after [DownloadState.Saved]
 * only if the file is no longer on disk.
 */
fun shouldStartDownload(s: DownloadState?): Boolean = when (s) {
    is DownloadState.Running -> false
    is DownloadState.Saved -> !s.file.exists()
    else -> true
}
