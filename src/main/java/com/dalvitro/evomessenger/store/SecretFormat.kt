package com.dalvitro.evomessenger.store

/**
 * 암호화된 저장 값의 **인코딩 형식 상수**. [EncryptedValueStore]와 [KeystoreSecretCipher]가
 * 공유하는 형식 계약만 둔다.
 *
 * 이 object 자체는 android 의존 없음(상수 + 순수 함수) → 단위 테스트 대상이다.
 */
internal object SecretFormat {
    /**
     * 저장 형식의 버전 접두사. 이미 디스크에 쓰인 값이 여기에 의존하므로 바꾸지 않는다.
     */
    const val PREFIX = "v1:"

    /** GCM 표준 논스 길이 — 재사용은 키 파멸급 사고다. */
    const val IV_BYTES = 12

    /** GCM 인증 태그 길이(bit). */
    const val TAG_BITS = 128
    /**
     * 128 bits is 16 bytes. With IV_BYTES this makes a 28-byte minimum overhead.
     */
    const val TAG_BYTES = TAG_BITS / 8

    /** [stored]가 이 형식으로 인코딩되었는가 — 평문과의 판별이다. */
    fun isEncoded(stored: String): Boolean = stored.startsWith(PREFIX)
}
