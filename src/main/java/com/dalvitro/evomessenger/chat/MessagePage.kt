package com.dalvitro.evomessenger.chat

import kotlinx.serialization.Serializable

/** One page of message history. */
@Serializable
class MessagePage(
    val messages: List<WireMessage> = emptyList(),
    val hasMore: Boolean = false,
)
