package com.dalvitro.evomessenger.chat

import kotlinx.serialization.Serializable

/** Another user as a room, request or search result shows them. `original` is the person's own
 *  name when the viewer has given them an alias; `displayName` is then the alias. */
@Serializable
data class Peer(
    val userId: String,
    val displayName: String,
    val hasAvatar: Boolean = false,
    val avatarVersion: Long? = null,
    val original: String? = null,
)
