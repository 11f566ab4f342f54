// Stand-in for the device's "AndroidKeyStore" JCA provider, which Robolectric lacks: keeps AES keys in memory.
package com.dalvitro.stubs.keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Installs an in-memory "AndroidKeyStore" provider: `KeyStore.getInstance("AndroidKeyStore")` and
 * `KeyGenerator.getInstance("AES", "AndroidKeyStore")` with a [KeyGenParameterSpec]. Keys are plain AES keys
 * the JDK's own Cipher uses; they live as long as this class (one Robolectric sandbox, or the launcher's JVM).
 */
object AndroidKeyStoreStandIn {
    private const val NAME = "AndroidKeyStore"
    private val provider = InMemoryProvider()

    /**
     * Registers the provider; idempotent. Call it from inside the sandbox (e.g. each test's @Before): a provider
     * of that name registered from another class loader is replaced, since its classes would not match.
     */
    @Synchronized
    fun install() {
        val present = Security.getProvider(NAME)
        if (present === provider) return
        if (present != null) Security.removeProvider(NAME)
        Security.addProvider(provider)
    }

    /** The provider: a key store and an AES key generator sharing one alias → key map. */
    private class InMemoryProvider : Provider(NAME, "1.0", "In-memory stand-in for Android Keystore") {
        val secretKeys = ConcurrentHashMap<String, SecretKey>()

        init {
            putService(object : Service(this, "KeyStore", NAME, Store::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?) = Store(secretKeys)
            })
            putService(object : Service(this, "KeyGenerator", "AES", Generator::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?) = Generator(secretKeys)
            })
        }
    }

    /** Key store view of the map: load(null), containsAlias and getKey are served; the rest is not used. */
    private class Store(private val keys: Map<String, SecretKey>) : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) =
            require(stream == null) { "$NAME loads from no stream" }

        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]

        override fun engineGetCertificateChain(alias: String): Array<Certificate> = unused()
        override fun engineGetCertificate(alias: String): Certificate = unused()
        override fun engineGetCreationDate(alias: String): Date = unused()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = unused()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = unused()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unused()
        override fun engineDeleteEntry(alias: String) = unused()
        override fun engineAliases(): Enumeration<String> = unused()
        override fun engineSize(): Int = unused()
        override fun engineIsKeyEntry(alias: String): Boolean = unused()
        override fun engineIsCertificateEntry(alias: String): Boolean = unused()
        override fun engineGetCertificateAlias(cert: Certificate): String = unused()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = unused()

        private fun unused(): Nothing = throw UnsupportedOperationException("not served by the $NAME stand-in")
    }

    /** AES key generator: init(KeyGenParameterSpec) then generateKey() stores a fresh key under the spec's alias. */
    private class Generator(private val keys: MutableMap<String, SecretKey>) : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random: SecureRandom? = null

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            if (params !is KeyGenParameterSpec) throw InvalidAlgorithmParameterException("$NAME needs a KeyGenParameterSpec")
            if (bits(params) !in AES_BITS) throw InvalidAlgorithmParameterException("AES key size ${params.keySize}")
            spec = params
            this.random = random
        }

        override fun engineInit(random: SecureRandom?) =
            throw UnsupportedOperationException("$NAME needs a KeyGenParameterSpec")

        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("$NAME needs a KeyGenParameterSpec")

        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "not initialised" }
            val bytes = ByteArray(bits(spec) / 8).also { (random ?: SecureRandom()).nextBytes(it) }
            return SecretKeySpec(bytes, "AES").also { keys[spec.keystoreAlias] = it }
        }

        /** The spec's key size; 128 when unset, as on a device. */
        private fun bits(spec: KeyGenParameterSpec) = spec.keySize.takeIf { it > 0 } ?: 128

        private companion object {
            val AES_BITS = setOf(128, 192, 256)
        }
    }
}
