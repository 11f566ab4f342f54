/*
 * Serializable friend request between two peers, whose status defaults to "pending" when omitted.
 */
package com.dalvitro.evomessenger.chat

import kotlinx.serialization.Serializable

@Serializable
data class FriendRequest(
    val requestId: String,
    val from: Peer,
    val to: Peer,
    val status: String = "pending",
    val createdAt: String
)
