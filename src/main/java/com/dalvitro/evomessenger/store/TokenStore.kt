package com.dalvitro.evomessenger.store

/**
 * Сохранение и загрузка сессии пользователя.
 *
 * Чувствительные значения (access/refresh/PKCE-verifier) перечислены в
 * [SECRET_KEYS]; при [SecretStorageException] сессия не сохраняется, а уже
 * записанные сессионные ключи удаляются. Прочие поля сессии (срок access,
 * userId, realm) хранятся как есть.
 *
 * [toString] не раскрывает содержимое, чтобы токены не попали в логи.
 */
class TokenStore(private val store: KeyValueStore) {

    /** Возвращает сохранённую сессию либо `null`. */
    fun load(): StoredSession? {
        // A missing or blank required field yields no session at all, so a partly stored session
        // is never returned.
        val access = store.get(ACCESS)?.takeIf { it.isNotBlank() } ?: return null
        val refresh = store.get(REFRESH)?.takeIf { it.isNotBlank() } ?: return null
        // An expiry that does not parse as a Long also discards the whole session.
        val expiresAt = store.get(EXPIRES_AT)?.toLongOrNull() ?: return null
        val userId = store.get(USER_ID)?.takeIf { it.isNotBlank() } ?: return null
        // Realm is optional; a missing or blank value loads as null.
        val realm = store.get(REALM)?.takeIf { it.isNotBlank() }
        return StoredSession(access, expiresAt, refresh, userId, realm)
    }

    /**
     * Сохраняет сессию. Возвращает `true`, если запись прошла, и `false`
     * при [SecretStorageException] — в этом случае вызывает [clear].
     */
    fun save(session: StoredSession): Boolean = try {
        store.put(
            mapOf(
                ACCESS to session.accessToken,
                REFRESH to session.refreshToken,
                EXPIRES_AT to session.accessExpiresAtMs.toString(),
                USER_ID to session.userId,
            ) + (session.realm?.let { mapOf(REALM to it) } ?: emptyMap())
        )
        // Without this, a realm from an earlier session would survive and load alongside the new
        // one.
        if (session.realm == null) store.remove(setOf(REALM))
        true
    } catch (_: SecretStorageException) {
        // Clearing on failure keeps load from returning an older session after a failed save.
        clear()
        false
    }

    /** Очищает сохранённые сессионные данные (pending verifier не затрагивается). */
    fun clear() {
        store.remove(setOf(ACCESS, REFRESH, EXPIRES_AT, USER_ID, REALM))
    }

    /**
     * Сохраняет PKCE verifier. Возвращает `true` при успехе и `false`
     * при [SecretStorageException].
     */
    fun savePendingVerifier(verifier: String): Boolean = try {
        store.put(mapOf(PENDING_VERIFIER to verifier))
        true
    } catch (_: SecretStorageException) {
        false
    }

    /** Возвращает и удаляет pending verifier (одноразовое использование). */
    fun takePendingVerifier(): String? {
        val v = store.get(PENDING_VERIFIER)?.takeIf { it.isNotBlank() }
        // Removed even when blank, so a verifier can never be taken twice.
        store.remove(setOf(PENDING_VERIFIER))
        return v
    }

    /** Удаляет pending verifier. */
    fun clearPendingVerifier() {
        store.remove(setOf(PENDING_VERIFIER))
    }

    override fun toString(): String = "TokenStore()"

    companion object {
        const val ACCESS = "session.access"
        const val REFRESH = "session.refresh"
        private const val EXPIRES_AT = "session.accessExpiresAtMs"
        private const val USER_ID = "session.userId"
        private const val REALM = "session.realm"
        const val PENDING_VERIFIER = "login.pendingVerifier"

        /** Ключи, чьи значения шифруются и мигрируют; прочие поля сессии — открыты. */
        val SECRET_KEYS = setOf(ACCESS, REFRESH, PENDING_VERIFIER)

        /**
         * Хранилище токенов поверх [store] с шифрованием чувствительных ключей через
         * [cipher]. Перед созданием выполняет миграцию хранилища.
         */
        fun encrypted(store: KeyValueStore, cipher: SecretCipher): TokenStore =
            TokenStore(EncryptedValueStore(store, SECRET_KEYS, cipher).also { it.migrate() })
    }
}
