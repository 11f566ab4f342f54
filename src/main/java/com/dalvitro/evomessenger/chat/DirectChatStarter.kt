package com.dalvitro.evomessenger.chat

/** Opens a direct chat with the given user. */
interface DirectChatStarter {
    /**
     * Returns Unit, so this call gives callers no room or outcome back.
     */
    suspend fun startDirectChat(peerUserId: String)
}
