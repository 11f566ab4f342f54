package com.dalvitro.evomessenger.chat

import kotlinx.serialization.Serializable

/** Request body for creating a direct room with a peer. */
@Serializable
class CreateRoomBody(
    val peerUserId: String,
)
