/*
 * Searches users by phone number and sends friend requests over the shared session. Each call
 * JSON-encodes a body and POSTs it. The response then passes through ok, which turns any non-200
 * status into an ApiException with the parsed reason code. Decoding is wrapped in decode, which
 * maps a SerializationException to INTERNAL_ERROR with status 200.
 */
package com.dalvitro.evomessenger.chat

import com.dalvitro.evomessenger.auth.ApiException
import com.dalvitro.evomessenger.auth.ErrorCode
import com.dalvitro.evomessenger.auth.SessionManager
import com.dalvitro.evomessenger.auth.wireJson
import com.dalvitro.evomessenger.net.HttpResponse
import kotlinx.serialization.SerializationException

/** [UserSearchApi] implementation over the shared [SessionManager]. */
internal class HttpUserSearchApi(private val session: SessionManager) : UserSearchApi {

    override suspend fun searchByPhone(e164: String): List<Peer> {
        val body = wireJson.encodeToString(PhoneSearchBody.serializer(), PhoneSearchBody(e164))
        return users(session.request(method = "POST", path = "/api/users/search", body = body))
    }

    override suspend fun sendFriendRequest(targetUserId: String): RequestOutcome {
        val body = wireJson.encodeToString(FriendRequestBody.serializer(), FriendRequestBody(targetUserId))
        val res = session.request(method = "POST", path = "/api/friend-requests", body = body)
        val wire = decode { wireJson.decodeFromString(FriendRequestWire.serializer(), ok(res)) }
        // Any status string other than exactly "accepted", including unknown values, is reported
        // as PENDING.
        return if (wire.status == "accepted") RequestOutcome.ACCEPTED else RequestOutcome.PENDING
    }

    private fun users(res: HttpResponse): List<Peer> {
        val body = decode { wireJson.decodeFromString(UserSearchResponse.serializer(), ok(res)) }
        // Entries with an empty userId or displayName are dropped, so three users with one empty
        // name yield two peers. Whitespace-only values are kept, because isNotEmpty does not check
        // for blanks.
        return body.users.filter { it.userId.isNotEmpty() && it.displayName.isNotEmpty() }
    }

    private fun ok(res: HttpResponse): String {
        if (res.status != 200) {
            throw ApiException(ErrorCode.parse(res.body), res.status)
        }
        return res.body
    }

    /**
     * Only a SerializationException is remapped. The ApiException that ok throws inside the block
     * passes through unchanged with its own code and status.
     */
    private inline fun <T> decode(block: () -> T): T =
        try {
            block()
        } catch (e: SerializationException) {
            throw ApiException(ErrorCode.INTERNAL_ERROR, 200)
        }
}
