package com.dalvitro.evomessenger.chat

import com.dalvitro.evomessenger.auth.ApiException
import com.dalvitro.evomessenger.auth.ErrorCode
import com.dalvitro.evomessenger.auth.SessionManager
import com.dalvitro.evomessenger.auth.wireJson
import com.dalvitro.evomessenger.net.HttpResponse
import java.net.URLEncoder
import kotlinx.serialization.SerializationException

/**
 * Real [GroupApi] over the authenticated `SessionManager` transport.
 * Successful responses carry a bare body; error bodies are mapped through
 * [ErrorCode.parse].
 */
class HttpGroupApi(private val session: SessionManager) : GroupApi {

    override suspend fun createGroup(
        name: String,
        type: GroupType,
        memberUserIds: List<String>,
    ): Room {
        // POST /api/rooms/groups → 200 {Room}.
        val body = wireJson.encodeToString(
            CreateGroupBody.serializer(),
            CreateGroupBody(name, type.wire, memberUserIds),
        )
        return room(expect(session.request("POST", "/api/rooms/groups", body), 200))
    }

    override suspend fun addMember(roomId: String, userId: String): Room {
        // POST /api/rooms/{id}/members → 200 {Room}.
        val body = wireJson.encodeToString(UserIdBody.serializer(), UserIdBody(userId))
        // seg encodes '/' as %2F, so a room id always stays a single path segment.
        return room(
            expect(session.request("POST", "/api/rooms/${seg(roomId)}/members", body), 200),
        )
    }

    /**
     * A 204 reply has no body to decode, so nothing is returned.
     */
    override suspend fun removeMember(roomId: String, userId: String) {
        // DELETE /api/rooms/{id}/members/{user_id} → 204.
        expect(
            session.request("DELETE", "/api/rooms/${seg(roomId)}/members/${seg(userId)}"),
            204,
        )
    }

    override suspend fun transferOwner(roomId: String, userId: String) {
        // PUT /api/rooms/{id}/owner → 204.
        val body = wireJson.encodeToString(UserIdBody.serializer(), UserIdBody(userId))
        expect(session.request("PUT", "/api/rooms/${seg(roomId)}/owner", body), 204)
    }

    override suspend fun renameGroup(roomId: String, name: String): Room {
        // PATCH /api/rooms/{id} → 200 {Room}.
        val body = wireJson.encodeToString(RenameBody.serializer(), RenameBody(name))
        return room(expect(session.request("PATCH", "/api/rooms/${seg(roomId)}", body), 200))
    }

    // Decodes a Room; an undecodable body or one missing its id or kind is an internal error.
    private fun room(body: String): Room {
        val r = try {
            wireJson.decodeFromString(Room.serializer(), body)
        } catch (e: SerializationException) {
            // The status stays 200 because the request succeeded and only the body was unusable.
            throw ApiException(ErrorCode.INTERNAL_ERROR, 200)
        }
        // A body that decodes but leaves the id or kind empty is refused the same way.
        if (r.roomId.isEmpty() || r.kind.isEmpty()) {
            throw ApiException(ErrorCode.INTERNAL_ERROR, 200)
        }
        return r
    }

    // Percent-encodes a path segment, with spaces as %20 rather than '+'.
    private fun seg(v: String): String =
        URLEncoder.encode(v, "UTF-8").replace("+", "%20")

    private fun expect(res: HttpResponse, status: Int): String {
        // Only the exact expected status counts as success, so a 201 or 200 where 204 is expected
        // still throws, with the error body parsed into an ErrorCode.
        if (res.status != status) throw ApiException(ErrorCode.parse(res.body), res.status)
        return res.body
    }
}
