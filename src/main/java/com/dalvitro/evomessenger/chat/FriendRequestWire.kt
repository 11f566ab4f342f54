/*
 * Serializable pair of a request ID and its status string.
 */
package com.dalvitro.evomessenger.chat

import kotlinx.serialization.Serializable

@Serializable
class FriendRequestWire(
    val requestId: String,
    val status: String
)
