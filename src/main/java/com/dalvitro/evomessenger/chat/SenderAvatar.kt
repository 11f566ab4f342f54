package com.dalvitro.evomessenger.chat

/**
 * A sender's avatar: the sender's `userId` and `name`, and the avatar `version` if known.
 */
class SenderAvatar(val userId: String, val name: String, val version: Long?) {
    /**
     * Prints no fields, so user id, name and version stay hidden.
     */
    override fun toString(): String = "SenderAvatar()"
}
