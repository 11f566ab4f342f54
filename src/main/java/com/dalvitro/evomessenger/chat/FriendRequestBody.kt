/*
 * Serializable body that carries only the ID of the user a request targets.
 */
package com.dalvitro.evomessenger.chat

import kotlinx.serialization.Serializable

@Serializable
class FriendRequestBody(
    val targetUserId: String
)
