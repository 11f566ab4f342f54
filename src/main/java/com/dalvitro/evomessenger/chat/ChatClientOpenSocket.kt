/*
 * Hands a close code to onClose, which reconnects, retries or signs out.
 */
package com.dalvitro.evomessenger.chat

internal suspend fun ChatClient.closeWithCode(code: Int) {
    onClose(code)
}
