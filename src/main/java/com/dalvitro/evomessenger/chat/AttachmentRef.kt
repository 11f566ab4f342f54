package com.dalvitro.evomessenger.chat

/**
 * A file received in a message.
 * [contentType] comes from the server.
 */
class AttachmentRef(
    val id: String,
    val name: String,
    val size: Long,
    val contentType: String,
) {
    override fun toString(): String = "AttachmentRef"
}
