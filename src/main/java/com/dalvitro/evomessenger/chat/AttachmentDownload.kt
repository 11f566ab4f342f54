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
 * Скачивает вложение [ref] комнаты [roomId] в файл из [store], сообщая прогресс через [onProgress].
 * Вложения больше 50 МБ не качаются; при ошибке недописанный файл удаляется.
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
        target?.delete() // недописанный файл не оставляем
        throw e
    } catch (e: Exception) {
        target?.delete() // запись могла оборваться посреди файла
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
    // Unreachable считаем сетевой ошибкой.
    e is IOException || e is Unreachable ->
        DownloadFailure.NETWORK
    else -> DownloadFailure.OTHER
}

/**
 * Текст состояния загрузки; null — загрузка ещё не начиналась.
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
 * Запускать ли загрузку: не во время уже идущей, а после [DownloadState.Saved] — только если
 * файла на диске уже нет.
 */
fun shouldStartDownload(s: DownloadState?): Boolean = when (s) {
    is DownloadState.Running -> false
    is DownloadState.Saved -> !s.file.exists()
    else -> true
}
