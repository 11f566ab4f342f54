package com.dalvitro.evomessenger.store

/**
 * Saves and loads the user's session.
 *
 * Sensitive values (access/refresh/PKCE verifier) are listed in
 * [SECRET_KEYS]; on [SecretStorageException] the session is not saved, and
 * session keys already written are removed. Other session fields (access
 * expiry, userId, realm) are stored as is.
 *
 * [toString] reveals no contents, so tokens do not end up in logs.
 */
class TokenStore(private val store: KeyValueStore) {

    /** Returns the saved session, or `null`. */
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
     * Saves the session. Returns `true` if the write succeeded, and `false`
     * on [SecretStorageException], in which case it calls [clear].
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

    /** Clears the saved session data (the pending verifier is left alone). */
    fun clear() {
        store.remove(setOf(ACCESS, REFRESH, EXPIRES_AT, USER_ID, REALM))
    }

    /**
     * Saves the PKCE verifier. Returns `true` on success and `false`
     * on [SecretStorageException].
     */
    fun savePendingVerifier(verifier: String): Boolean = try {
        store.put(mapOf(PENDING_VERIFIER to verifier))
        true
    } catch (_: SecretStorageException) {
        false
    }

    /** Returns and removes the pending verifier (single use). */
    fun takePendingVerifier(): String? {
        val v = store.get(PENDING_VERIFIER)?.takeIf { it.isNotBlank() }
        // Removed even when blank, so a verifier can never be taken twice.
        store.remove(setOf(PENDING_VERIFIER))
        return v
    }

    /** Removes the pending verifier. */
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

        /** Keys whose values are encrypted and migrated; other session fields are in plain text. */
        val SECRET_KEYS = setOf(ACCESS, REFRESH, PENDING_VERIFIER)

        /**
         * Token store over [store] that encrypts sensitive keys with
         * [cipher]. Migrates the store before creating it.
         */
        fun encrypted(store: KeyValueStore, cipher: SecretCipher): TokenStore =
            TokenStore(EncryptedValueStore(store, SECRET_KEYS, cipher).also { it.migrate() })
    }
}
