package com.dalvitro.evomessenger.chat

import kotlinx.serialization.Serializable

/** Request body for creating a group room. */
@Serializable
class CreateGroupBody(
    val name: String,
    val type: String,
    val memberUserIds: List<String>,
)
