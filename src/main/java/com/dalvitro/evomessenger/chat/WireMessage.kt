package com.dalvitro.evomessenger.chat

import kotlinx.serialization.Serializable

/**
 * JSON must contain fields without defaults; otherwise decoding fails, while defaulted fields may
 * be omitted.
 */
@Serializable
data class WireMessage(
    val seq: Long,
    val type: String,
    val senderId: String,
    val text: String? = null,
    val at: String,
    val clientMsgId: String? = null,
    val attachment: Attachment? = null,
    /**
     * Сколько участников ещё не прочитали сообщение; null, если поле не передано.
     */
    val unreadBy: Int? = null,
)
