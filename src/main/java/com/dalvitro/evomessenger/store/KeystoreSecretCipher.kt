/*
 * Encrypts string secrets with AES/GCM under one backend key found by alias, and stores each as
 * "v1:" plus Base64 of IV, ciphertext and tag. Encryption creates the key on first use; decryption
 * only looks it up and fails if it is absent. The aad is authenticated, so a value decrypts only
 * under the same slot name. Every failure surfaces as SecretStorageException.
 */
package com.dalvitro.evomessenger.store

import java.nio.charset.StandardCharsets
import java.security.GeneralSecurityException
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * [SecretCipher]의 실제 구현체.
 *
 * [SecretKeyBackend]에 AES GCM 대칭키를 별칭으로 보관하고, 무작위 12바이트 IV로
 * 암호화한다. 키는 처음 암호화할 때 생성되며, 복호화는 키를 새로 만들지 않는다.
 *
 * 저장 형식: `v1:` + Base64(IV ‖ 암호문 ‖ 태그).
 */
class KeystoreSecretCipher(
    private val backend: SecretKeyBackend,
    private val alias: String = DEFAULT_ALIAS,
) : SecretCipher {

    /** 키 존재 확인·생성·조회를 직렬화한다. */
    private val lock = Any()

    override fun encrypt(plain: String, aad: String): String =
        try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // No IV is supplied, so the cipher picks one itself; it is read back below.
            cipher.init(Cipher.ENCRYPT_MODE, keyForEncrypt())
            cipher.updateAAD(aad.toByteArray(StandardCharsets.UTF_8))
            // -- iv 접근 시점이 반드시 doFinal 이전
            val iv = cipher.iv
            // Decrypt reads exactly the first 12 blob bytes as the IV.
            check(iv.size == SecretFormat.IV_BYTES) { "unexpected iv size" }
            val ciphertextAndTag = cipher.doFinal(plain.toByteArray(StandardCharsets.UTF_8))
            // Example: a 5-byte plaintext gives 12 + 5 + 16 = 33 bytes, which is 44 Base64
            // characters, or 47 with the prefix.
            SecretFormat.PREFIX + Base64.getEncoder().encodeToString(iv + ciphertextAndTag)
        } catch (e: GeneralSecurityException) {
            throw SecretStorageException("암호화하지 못했습니다", e)
        } catch (e: RuntimeException) {
            // 런타임 예외도 SecretStorageException 하나로 포장한다.
            throw SecretStorageException("암호화하지 못했습니다", e)
        }

    override fun decrypt(stored: String, aad: String): String =
        try {
            if (!SecretFormat.isEncoded(stored)) throw IllegalArgumentException("not an encrypted value")
            val blob = Base64.getDecoder().decode(stored.substring(SecretFormat.PREFIX.length))
            // Anything no longer than IV plus tag (28 bytes) is rejected before the key is
            // touched.
            if (blob.size <= SecretFormat.IV_BYTES + SecretFormat.TAG_BYTES) {
                throw IllegalArgumentException("too short")
            }
            val key = existingKey() ?: error("key is missing")
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(
                Cipher.DECRYPT_MODE,
                key,
                GCMParameterSpec(SecretFormat.TAG_BITS, blob, 0, SecretFormat.IV_BYTES),
            )
            cipher.updateAAD(aad.toByteArray(StandardCharsets.UTF_8))
            // doFinal checks the tag against the key, IV and aad, and throws a
            // GeneralSecurityException on a mismatch.
            val plain = cipher.doFinal(blob, SecretFormat.IV_BYTES, blob.size - SecretFormat.IV_BYTES)
            String(plain, StandardCharsets.UTF_8)
        } catch (e: GeneralSecurityException) {
            throw SecretStorageException("복호화하지 못했습니다", e)
        } catch (e: RuntimeException) {
            throw SecretStorageException("복호화하지 못했습니다", e)
        }

    private fun keyForEncrypt(): SecretKey =
        synchronized(lock) {
            // Because this runs under the lock, two first encrypt calls can't both generate the
            // key.
            if (!backend.containsAlias(alias)) backend.generate(alias) // 키는 여기서만 생성한다
            backend.secretKey(alias) ?: error("key is missing")
        }

    // 키가 없으면 만들지 않고 null을 돌려준다.
    private fun existingKey(): SecretKey? =
        synchronized(lock) { if (backend.containsAlias(alias)) backend.secretKey(alias) else null }

    companion object {
        const val DEFAULT_ALIAS = "evo.messenger.token.v1"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
    }
}
