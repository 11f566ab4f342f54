package com.dalvitro.evomessenger.chat

import kotlinx.serialization.Serializable

/** A room in the list. `peer` is the other user of a room;
 *  `name`/`ownerUserId` are the room's display name and its owner.
 *  `members` is the room's roster. */
@Serializable
data class Room(
    val roomId: String,
    val realm: String,
    val kind: String,
    val peer: Peer? = null,
    val name: String? = null,
    val ownerUserId: String? = null,
    val members: List<Peer> = emptyList(),
    val lastMessage: LastMessage? = null,
    val unread: Int = 0,
)
