package com.dalvitro.evomessenger.chat

import kotlinx.serialization.Serializable

/** 요청을 보내는 클라이언트 정보. */
@Serializable
class DraftClient(
    val app: String,
    val version: String? = null,
    val os: String? = null,
)
