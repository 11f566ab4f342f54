package com.dalvitro.evomessenger.store

/**
 * 문자열 비밀 값에 대한 인증 암호화. `android.security.keystore` 의존을 잘라내기 위한
 * 경계면이다 — JVM 단위 테스트에서도 호출부를 검증할 수 있다.
 *
 * # AAD: 저장 슬롯을 암호에 묶는다
 *
 * 호출부는 값이 들어갈 슬롯의 키를 추가 인증 데이터로 넘긴다. 다른 슬롯으로 옮겨진
 * 암호문은 태그 검증을 통과하지 못한다.
 */
interface SecretCipher {
    /**
     * [plain]을 암호화하고, 복호화에 필요한 모든 공개 성분을 담은 인코딩 문자열을 돌려준다.
     */
    fun encrypt(plain: String, aad: String): String

    /**
     * [encrypt]가 만든 [stored]를 복호화한다. 실패하면 [SecretStorageException]을 던진다.
     */
    fun decrypt(stored: String, aad: String): String
}
