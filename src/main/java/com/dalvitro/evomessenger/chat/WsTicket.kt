package com.dalvitro.evomessenger.chat

import kotlinx.serialization.Serializable

// Ticket for connecting the WebSocket.
@Serializable
class WsTicket(
    val ticket: String,
)
