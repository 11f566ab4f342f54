package com.dalvitro.evomessenger.chat

/**
 * Файл, пришедший в сообщении.
 * [contentType] приходит от сервера.
 */
class AttachmentRef(
    val id: String,
    val name: String,
    val size: Long,
    val contentType: String,
) {
    override fun toString(): String = "AttachmentRef"
}
