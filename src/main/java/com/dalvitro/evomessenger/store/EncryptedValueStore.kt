package com.dalvitro.evomessenger.store

/**
 * 지정한 키의 값만 암호화해서 내부 저장소에 넘기는 [KeyValueStore] 데코레이터.
 *
 * - [put]   : [secretKeys]에 속한 키의 값을 암호화(AAD=키 이름)해 저장한다.
 * - [get]   : 그 키의 값을 복호화해 돌려준다. 평문(하위 호환)은 그 자리에서 암호화해
 *             다시 저장하고 평문을 돌려준다. 암호화에 실패하면 값을 지우고 `null`을 돌려준다.
 * - [remove]: 내부에 위임한다.
 *
 * 복호화에 (한 번 다시 시도한 뒤에도) 실패하면 그 값을 내부 저장소에서 지우고 `null`을 돌려준다.
 *
 * 호출부는 [KeyValueStore]만 본다.
 */
class EncryptedValueStore(
    private val inner: KeyValueStore,
    private val secretKeys: Set<String>,
    private val cipher: SecretCipher,
) : KeyValueStore {

    private val decryptLock = Any()

    override fun get(key: String): String? {
        val stored = inner.get(key) ?: return null
        if (key !in secretKeys) return stored
        // A value without the v1: prefix counts as legacy plaintext and is re-encrypted on this
        // read.
        if (!SecretFormat.isEncoded(stored)) return migrateLegacy(key, stored)
        return try {
            decryptWithOneRetry(stored, key)
        } catch (e: SecretStorageException) {
            // An undecryptable value is dropped, so later reads return null instead of failing
            // again.
            inner.remove(setOf(key))
            null
        }
    }

    // 복호화는 한 번에 한 호출만 하고, 실패하면 한 번만 다시 시도한다.
    private fun decryptWithOneRetry(stored: String, key: String): String =
        synchronized(decryptLock) {
            try {
                cipher.decrypt(stored, key)
            } catch (e: SecretStorageException) {
                // The second attempt uses the same input. A failure here reaches get, which
                // removes the value.
                cipher.decrypt(stored, key)
            }
        }

    override fun put(values: Map<String, String>) {
        val out = LinkedHashMap<String, String>(values.size)
        for ((key, value) in values) {
            // The key name is the AAD, so ciphertext copied to another key fails to decrypt. An
            // encryption failure throws before inner.put, so nothing in the batch is written.
            out[key] = if (key in secretKeys) cipher.encrypt(value, key) else value
        }
        inner.put(out)
    }

    /**
     * 평문으로 남아 있는 비밀 값을 모두 암호화한다. 이미 암호화된 것은 건드리지 않는다.
     * 하나라도 실패하면 `false`를 돌려준다.
     */
    fun migrate(): Boolean {
        var ok = true
        for (key in secretKeys) {
            val current = inner.get(key) ?: continue
            if (SecretFormat.isEncoded(current)) continue
            // A key whose encryption fails is removed rather than left as plaintext.
            if (migrateLegacy(key, current) == null) ok = false
        }
        return ok
    }

    // 평문 → 암호문 마이그레이션. 실패하면 평문을 지우고 null을 돌려준다.
    private fun migrateLegacy(key: String, plain: String): String? =
        try {
            inner.put(mapOf(key to cipher.encrypt(plain, key)))
            plain
        } catch (e: SecretStorageException) {
            inner.remove(setOf(key))
            null
        }

    override fun remove(keys: Set<String>) = inner.remove(keys)
}
