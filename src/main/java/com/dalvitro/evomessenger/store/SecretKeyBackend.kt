package com.dalvitro.evomessenger.store

import javax.crypto.SecretKey

/**
 * 별칭으로 대칭키를 보관하는 키 저장소. 실제 구현체는 Android Keystore이며,
 * 이 경계 덕분에 JVM 단위 테스트에서 다른 구현으로 바꿔 끼울 수 있다.
 */
interface SecretKeyBackend {
    fun containsAlias(alias: String): Boolean
    /**
     * Creates the key for alias. Callers check containsAlias first.
     */
    fun generate(alias: String)
    /**
     * Null when no key exists under alias.
     */
    fun secretKey(alias: String): SecretKey?
}
