package com.dalvitro.evomessenger.ui

import com.dalvitro.evomessenger.chat.StartChatController

/**
 * Starts a direct chat with [peer]. Just a suspend fun — the coroutine scope
 * comes from the call site.
 */
suspend fun openDirectChat(
    directChats: StartChatController,
    peer: String,
) {
    // Errors from startDirectChat reach the caller; nothing is caught here.
    directChats.startDirectChat(peer)
}
