package com.dalvitro.evomessenger.chat

import kotlinx.serialization.Serializable

/** Incoming and outgoing friend requests. */
@Serializable
data class FriendRequests(
    val incoming: List<FriendRequest> = emptyList(),
    val outgoing: List<FriendRequest> = emptyList(),
)
