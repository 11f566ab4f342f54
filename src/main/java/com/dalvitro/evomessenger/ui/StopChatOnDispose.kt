package com.dalvitro.evomessenger.ui

import androidx.compose.runtime.DisposableEffectResult

import com.dalvitro.evomessenger.chat.ChatClient

/** Named [DisposableEffectResult] — stops the chat client when the effect is disposed. */
class StopChatOnDispose(private val client: ChatClient) : DisposableEffectResult {
    override fun dispose() {
        // Stops the client passed in, not one read from the graph.
        client.stop()
    }
}
