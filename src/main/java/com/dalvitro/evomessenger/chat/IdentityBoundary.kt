package com.dalvitro.evomessenger.chat

/**
 * Identity-mode [EncryptionBoundary]: a passthrough that returns the text unchanged
 * in both directions.
 */
object IdentityBoundary : EncryptionBoundary {
    /**
     * roomId is ignored, and open(seal(x)) returns x for every room.
     */
    override fun seal(roomId: String, text: String): String = text
    override fun open(roomId: String, text: String): String = text
}
