package com.dalvitro.evomessenger.chat

import kotlinx.serialization.Serializable

/** The JSON request body sent to the relay. */
@Serializable
class RelayRequest(
    val kind: String,
    val title: String,
    val body: String,
)
