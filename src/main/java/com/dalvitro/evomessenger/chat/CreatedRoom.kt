package com.dalvitro.evomessenger.chat

import kotlinx.serialization.Serializable

/** A created room together with its peer. */
@Serializable
data class CreatedRoom(
    val roomId: String,
    val peer: Peer,
    val createdAt: String,
)
