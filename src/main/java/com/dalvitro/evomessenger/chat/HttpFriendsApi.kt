/*
 * Runs friend-list and friend-request operations as HTTP calls through the shared session and
 * turns JSON replies into model objects. Each call builds its path with encoded ids, checks the
 * reply status with expect, and parses the body inside decode. Parse failures become
 * INTERNAL_ERROR exceptions. Entries with empty ids are dropped from lists, and an accepted friend
 * with an empty id counts as an error. The avatar call checks no status and returns null instead.
 */
package com.dalvitro.evomessenger.chat

import com.dalvitro.evomessenger.auth.ApiException
import com.dalvitro.evomessenger.auth.ErrorCode
import com.dalvitro.evomessenger.auth.SessionManager
import com.dalvitro.evomessenger.auth.wireJson
import com.dalvitro.evomessenger.net.HttpResponse
import java.net.URLEncoder
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer

/**
 * [FriendsApi] over the shared [SessionManager] HTTP plumbing.
 * An unexpected status -> [ApiException]; malformed success bodies map to INTERNAL_ERROR.
 */
class HttpFriendsApi(private val session: SessionManager) : FriendsApi {
    /** Path-segment encoding ('+' -> %20). */
    private fun seg(v: String): String = URLEncoder.encode(v, "UTF-8").replace("+", "%20")

    private fun expect(res: HttpResponse, status: Int): String {
        // Only the exact status passes, so a 201 where 200 is expected still throws; the error
        // body is parsed into a code and the real status is kept.
        if (res.status != status) throw ApiException(ErrorCode.parse(res.body), res.status)
        return res.body
    }

    /**
     * Being inline lets the block make suspend calls; an ApiException thrown by expect inside
     * passes through, since only SerializationException is caught.
     */
    private inline fun <T> decode(block: () -> T): T =
        try {
            block()
        } catch (e: SerializationException) {
            throw ApiException(ErrorCode.INTERNAL_ERROR, 200)
        }

    override suspend fun listFriends(): List<Friend> {
        val friends = decode {
            wireJson.decodeFromString(
                ListSerializer(Friend.serializer()),
                expect(session.request("GET", "/api/friends"), 200),
            )
        }
        // Rows with an empty userId are dropped, not reported as errors.
        return friends.filter { it.userId.isNotEmpty() }
    }

    override suspend fun listRequests(): FriendRequests {
        val r = decode {
            wireJson.decodeFromString(
                FriendRequests.serializer(),
                expect(session.request("GET", "/api/friend-requests"), 200),
            )
        }
        // Both request lists are filtered the same way, dropping entries whose requestId is empty.
        return FriendRequests(
            r.incoming.filter { it.requestId.isNotEmpty() },
            r.outgoing.filter { it.requestId.isNotEmpty() },
        )
    }

    override suspend fun accept(requestId: String): Friend {
        val friend = decode {
            wireJson.decodeFromString(
                Friend.serializer(),
                expect(session.request("POST", "/api/friend-requests/${seg(requestId)}/accept"), 200),
            )
        }
        // A parsed friend with no userId is rejected like a malformed body.
        if (friend.userId.isEmpty()) throw ApiException(ErrorCode.INTERNAL_ERROR, 200)
        return friend
    }

    override suspend fun reject(requestId: String) {
        val res = session.request("POST", "/api/friend-requests/${seg(requestId)}/reject")
        expect(res, 204)
    }

    override suspend fun cancel(requestId: String) {
        val res = session.request("DELETE", "/api/friend-requests/${seg(requestId)}")
        expect(res, 204)
    }

    override suspend fun remove(userId: String) {
        val res = session.request("DELETE", "/api/friends/${seg(userId)}")
        expect(res, 204)
    }

    override suspend fun avatar(userId: String): ByteArray? {
        val res = session.request("GET", "/api/users/${seg(userId)}/avatar")
        // A non-200 status or an empty body both give null.
        return if (res.status == 200 && res.bytes.isNotEmpty()) res.bytes else null
    }
}
