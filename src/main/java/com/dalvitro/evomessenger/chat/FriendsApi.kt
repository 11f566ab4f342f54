package com.dalvitro.evomessenger.chat

/**
 * accept, reject and cancel take a request id; remove takes a user id.
 */
interface FriendsApi {
    suspend fun listFriends(): List<Friend>
    suspend fun listRequests(): FriendRequests
    suspend fun accept(requestId: String): Friend
    suspend fun reject(requestId: String)
    suspend fun cancel(requestId: String)
    suspend fun remove(userId: String)
    /** Avatar preview of the other user; null by default. */
    suspend fun avatar(userId: String): ByteArray? = null
}
