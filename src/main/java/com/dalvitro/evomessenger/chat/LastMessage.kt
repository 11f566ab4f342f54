package com.dalvitro.evomessenger.chat

import kotlinx.serialization.Serializable

/** Last-message preview. */
@Serializable
data class LastMessage(
    val type: String,
    /** Preview text, if any. */
    val text: String? = null,
    val at: String,
)
