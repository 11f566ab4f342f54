package com.dalvitro.evomessenger.chat

/** Result wrapper for paged message history. */
class MessagePageResult(
    val messages: List<WireMessage>,
    val hasMore: Boolean,
)
