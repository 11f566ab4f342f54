package com.dalvitro.evomessenger.chat

import com.dalvitro.evomessenger.auth.ApiException
import java.io.OutputStream
import java.io.UnsupportedEncodingException

/** The slice of the REST API the chat code needs. */
interface ChatApi {
    @Throws(ApiException::class)
    suspend fun wsTicket(): String

    @Throws(ApiException::class)
    suspend fun listRooms(): List<Room>

    /**
     * ApiException is not declared here, unlike the other calls.
     */
    @Throws(UnsupportedEncodingException::class)
    suspend fun listMessages(roomId: String, before: Long? = null, limit: Int? = null): MessagePageResult

    /** Download an attachment into the stream from [sink]; unsupported by default. */
    @Throws(ApiException::class, UnsupportedEncodingException::class)
    suspend fun download(roomId: String, attachmentId: String, maxBytes: Long, sink: () -> OutputStream) {
        // Implementations that don't override this throw an exception that @Throws does not
        // declare, so callers must expect it.
        throw UnsupportedOperationException()
    }

    /** Preview bytes for an attachment, or null; none by default. */
    @Throws(UnsupportedEncodingException::class)
    suspend fun thumbnail(roomId: String, attachmentId: String): ByteArray? = null

    @Throws(ApiException::class)
    suspend fun createRoom(peerUserId: String): CreatedRoom
}

/** Largest thumbnail body, in bytes. */
const val THUMBNAIL_MAX_BYTES = 2 * 1024 * 1024
