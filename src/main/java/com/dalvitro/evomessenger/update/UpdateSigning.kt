package com.dalvitro.evomessenger.update

/**
 * The release ECDSA P-256 public key (X.509 SubjectPublicKeyInfo DER, base64) pinned into the app.
 */
object UpdateSigning {
    /**
     * Only a new app build can change this pinned key.
     */
    const val PUBLIC_KEY_B64 =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE9rNlbSeYsNnLV84krJYs+kdrZkJe3kS817YB2DYC0F3naFLjTgO9k/7OIa1jPX2WNjdsWuDN52l7vAPU4z2nRQ=="
}
