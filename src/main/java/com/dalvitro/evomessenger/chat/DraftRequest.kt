package com.dalvitro.evomessenger.chat

import kotlinx.serialization.Serializable

/**
 * "초안" 요청.
 *
 * `note` 는 사용자가 입력한 자연어 한 줄, `kind` 는 요청 종류, `client` 는 요청을 보내는 클라이언트 정보다.
 */
@Serializable
class DraftRequest(
    val note: String,
    val kind: String,
    val client: DraftClient,
)
