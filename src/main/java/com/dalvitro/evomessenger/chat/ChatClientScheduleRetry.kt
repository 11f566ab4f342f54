/*
 * Runs reconnect, a no-op while one runs, when closed, backgrounded or connected.
 */
package com.dalvitro.evomessenger.chat

internal suspend fun ChatClient.retryConnection() {
    reconnect()
}
