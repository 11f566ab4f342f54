package com.dalvitro.evomessenger.chat

// Abstraction over a WebSocket connection.
interface WsLike {
    fun send(data: String): Boolean
    fun close(code: Int)
    /**
     * Handlers are nullable, so implementations must cope with no handler being set.
     */
    var onMessage: ((String) -> Unit)?
    var onClosed: ((Int) -> Unit)?
}
