package com.dalvitro.evomessenger.chat

import com.dalvitro.evomessenger.auth.ApiException
import kotlin.jvm.Throws

/** User search by phone number and friend requests. */
interface UserSearchApi {
    /** Returns the users matching the given E.164 phone number. */
    @Throws(ApiException::class)
    suspend fun searchByPhone(e164: String): List<Peer>

    /** Sends a friend request to the given user. */
    @Throws(ApiException::class)
    suspend fun sendFriendRequest(targetUserId: String): RequestOutcome
}
