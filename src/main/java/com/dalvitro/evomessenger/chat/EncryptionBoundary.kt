package com.dalvitro.evomessenger.chat

/**
 * Encryption boundary for message text in a room: [seal] turns plain text into its protected
 * form, [open] turns it back.
 */
interface EncryptionBoundary {
    fun seal(roomId: String, text: String): String
    /**
     * Expects text from seal for the same roomId.
     */
    fun open(roomId: String, text: String): String
}
