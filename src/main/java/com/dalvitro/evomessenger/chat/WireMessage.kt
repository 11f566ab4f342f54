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
     * How many members have not read the message yet; null if the field was not sent.
     */
    val unreadBy: Int? = null,
)
