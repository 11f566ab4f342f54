package com.dalvitro.evomessenger.store

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/**
 * [SecretKeyBackend]의 실제 구현체 — Android Keystore를 사용한다.
 *
 * `AndroidKeyStore` 공급자의 별칭(alias)에 암호화·복호화 양쪽 용도의 AES-256 GCM 대칭키를 생성한다.
 *
 * 키는 [generate]가 호출될 때만 만든다. 이 객체는 키를 스스로 다시 만들지 않는다.
 */
internal object AndroidKeystoreBackend : SecretKeyBackend {

    private const val ANDROID_KEYSTORE = "AndroidKeyStore"

    /**
     * A new KeyStore is loaded on every call. load(null) must run before the AndroidKeyStore
     * provider can be queried.
     */
    private fun keyStore(): KeyStore =
        KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }

    override fun containsAlias(alias: String): Boolean = keyStore().containsAlias(alias)

    override fun generate(alias: String) {
        val spec = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setRandomizedEncryptionRequired(true) // IV를 정해서 못 넣게 한다. nonce 재사용 = 키 파멸.
            .build()
        // The key is created inside the provider and fetched later by alias. The returned key
        // object is not kept.
        KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
            .apply { init(spec) }
            .generateKey()
    }

    /**
     * Null when the alias is absent or holds an entry that is not a secret key.
     */
    override fun secretKey(alias: String): SecretKey? = keyStore().getKey(alias, null) as? SecretKey
}
