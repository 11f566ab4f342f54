package com.dalvitro.evomessenger.chat

import kotlinx.serialization.Serializable

// Билет для подключения WebSocket.
@Serializable
class WsTicket(
    val ticket: String,
)
