package com.dalvitro.evomessenger.store

/**
 * 저장된 세션의 스냅샷. 호출 후에도 변하지 않는 값 객체다.
 *
 * 데이터 클래스로 두지 않아 `toString()`이 필드를 드러내지 않게 한다 — 이 형태의 객체가
 * 로그 한 줄에 찍히는 일 자체를 막는다.
 */
class StoredSession(
    val accessToken: String,
    val accessExpiresAtMs: Long,
    val refreshToken: String,
    val userId: String,
    val realm: String? = null,
) {
    /**
     * Fixed text with no fields, so logging an instance never prints tokens or ids.
     */
    override fun toString(): String = "StoredSession()"
}
