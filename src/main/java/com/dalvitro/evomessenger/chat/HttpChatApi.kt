/*
 * Implements the chat calls on top of the session's request and download methods. JSON calls pass
 * through ok, which turns any non-200 status into an ApiException carrying the code parsed from
 * the body, and through decode, which reports a serialization failure as INTERNAL_ERROR with
 * status 200. Decoded results are then screened: list entries with empty ids are dropped, and an
 * empty ticket or room id counts as a malformed reply. Thumbnails skip ok and return null on any
 * failure, while download streams into the caller's sink and throws on non-200.
 */
package com.dalvitro.evomessenger.chat

import com.dalvitro.evomessenger.auth.ApiException
import com.dalvitro.evomessenger.auth.ErrorCode
import com.dalvitro.evomessenger.auth.SessionManager
import com.dalvitro.evomessenger.auth.wireJson
import com.dalvitro.evomessenger.net.HttpResponse
import java.io.OutputStream
import java.net.URLEncoder
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer

/**
 * Default [ChatApi] backed by a [SessionManager]. Attachment bytes are fetched
 * via [SessionManager.download] with a body-size cap and streamed to the
 * caller's sink.
 */
class HttpChatApi(private val session: SessionManager) : ChatApi {

    override suspend fun listRooms(): List<Room> {
        val res = session.request("GET", "/api/rooms")
        val body = ok(res)
        val rooms = decode { wireJson.decodeFromString(ListSerializer(Room.serializer()), body) }
        // Rooms with an empty roomId or kind are dropped instead of failing the whole list.
        return rooms.filter { it.roomId.isNotEmpty() && it.kind.isNotEmpty() }
    }

    override suspend fun listMessages(roomId: String, before: Long?, limit: Int?): MessagePageResult {
        // With neither argument the string is empty and no '?' is added; before=5 with limit=null
        // gives "/messages?before=5".
        val q = buildList {
            if (before != null) add("before=$before")
            if (limit != null) add("limit=$limit")
        }.joinToString("&")
        // Room id is encoded as a single path segment (spaces as %20, not '+').
        val path = "/api/rooms/${URLEncoder.encode(roomId, "UTF-8").replace("+", "%20")}/messages${if (q.isEmpty()) "" else "?$q"}"
        val page = decode { wireJson.decodeFromString(MessagePage.serializer(), ok(session.request("GET", path))) }
        // hasMore is kept from the server page even when entries with an empty senderId are
        // filtered out.
        return MessagePageResult(page.messages.filter { it.senderId.isNotEmpty() }, page.hasMore)
    }

    override suspend fun wsTicket(): String {
        val t = decode { wireJson.decodeFromString(WsTicket.serializer(), ok(session.request("POST", "/api/ws/ticket"))) }
        // Status 200 is reported because the HTTP call itself succeeded.
        return t.ticket.ifEmpty { throw ApiException(ErrorCode.INTERNAL_ERROR, 200) }
    }

    override suspend fun createRoom(peerUserId: String): CreatedRoom {
        val body = wireJson.encodeToString(CreateRoomBody.serializer(), CreateRoomBody(peerUserId))
        val room = decode { wireJson.decodeFromString(CreatedRoom.serializer(), ok(session.request("POST", "/api/rooms", body))) }
        return room.takeIf { it.roomId.isNotEmpty() } ?: throw ApiException(ErrorCode.INTERNAL_ERROR, 200)
    }

    override suspend fun thumbnail(roomId: String, attachmentId: String): ByteArray? {
        // URLEncoder already turns a literal '+' into %2B, so this replace only affects spaces: "a
        // b" becomes "a%20b".
        fun enc(v: String): String = URLEncoder.encode(v, "UTF-8").replace("+", "%20")
        val path = "/api/rooms/${enc(roomId)}/attachments/${enc(attachmentId)}/thumbnail"
        // Best-effort preview: any non-200, empty or oversized response yields null.
        val res = session.request("GET", path, binary = true)
        if (res.status != 200 || res.bytes.isEmpty() || res.bytes.size > THUMBNAIL_MAX_BYTES) return null
        return res.bytes
    }

    override suspend fun download(
        roomId: String,
        attachmentId: String,
        maxBytes: Long,
        sink: () -> OutputStream,
    ) {
        fun enc(v: String): String = URLEncoder.encode(v, "UTF-8").replace("+", "%20")
        val path = "/api/rooms/${enc(roomId)}/attachments/${enc(attachmentId)}"
        val res = session.download(path, maxBytes, sink)
        // The status is checked only after the call returns, so the sink may already have received
        // bytes.
        if (res.status != 200) throw ApiException(ErrorCode.parse(res.body), res.status)
    }

    private fun ok(res: HttpResponse): String {
        if (res.status != 200) throw ApiException(ErrorCode.parse(res.body), res.status)
        return res.body
    }

    /**
     * Being inline lets the block call suspend functions such as session.request.
     */
    private inline fun <T> decode(block: () -> T): T = try {
        block()
    } catch (e: SerializationException) {
        throw ApiException(ErrorCode.INTERNAL_ERROR, 200)
    }
}
