package com.dalvitro.evomessenger.chat

import kotlinx.serialization.Serializable

/** Входящие и исходящие заявки в друзья. */
@Serializable
data class FriendRequests(
    val incoming: List<FriendRequest> = emptyList(),
    val outgoing: List<FriendRequest> = emptyList(),
)
