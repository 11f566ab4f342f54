package com.dalvitro.evomessenger.update

import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

object SignatureVerifier {
    /**
     * Length cap on the trimmed text, checked before decoding.
     */
    private const val MAX_SIG_B64 = 512

    // SHA-256 of the SPKI DER → lowercase hex.
    fun fingerprint(publicKeyB64: String): String {
        // Invalid base64 throws IllegalArgumentException; nothing here catches it.
        val der = Base64.getDecoder().decode(publicKeyB64)
        val digest = MessageDigest.getInstance("SHA-256").digest(der)
        // Negative bytes format as two digits (-1 gives `ff`), so the result is always 64 hex
        // characters.
        return digest.joinToString("") { "%02x".format(it) }
    }

    // Bounded strict-base64 decode; null for empty, oversized or invalid input.
    fun decodeSignature(text: String): ByteArray? = text.trim()
        .takeIf { it.isNotEmpty() && it.length <= MAX_SIG_B64 }
        ?.let { s ->
            try {
                Base64.getDecoder().decode(s)
            } catch (e: IllegalArgumentException) {
                null
            }
        }

    // Null when the signature checks out, otherwise the reject reason.
    // [publicKeyB64] is X.509 SPKI DER in base64.
    fun verify(sums: ByteArray, sigText: String, publicKeyB64: String): RejectReason? {
        val sig = decodeSignature(sigText) ?: return RejectReason.MALFORMED_SIGNATURE
        return try {
            val pub = KeyFactory.getInstance("EC")
                .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyB64)))
            val v = Signature.getInstance("SHA256withECDSA")
            v.initVerify(pub)
            // The signature covers the exact sums bytes, so they must be passed exactly as
            // fetched.
            v.update(sums)
            if (v.verify(sig)) null else RejectReason.BAD_SIGNATURE
        } catch (e: GeneralSecurityException) {
            RejectReason.MALFORMED_SIGNATURE
        } catch (e: IllegalArgumentException) {
            RejectReason.BAD_SIGNATURE
        }
    }
}
