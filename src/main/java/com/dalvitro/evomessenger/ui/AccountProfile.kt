package com.dalvitro.evomessenger.ui

/**
 * Display data of the signed-in account.
 *
 * [photo] is the raw avatar bytes; it takes no part in equality or the hash, and
 * [photoVersion] is used in its place. Any field may be absent.
 */
data class AccountProfile(
    val name: String? = null,
    val realm: String? = null,
    val statusMessage: String? = null,
    val photo: ByteArray? = null,
    val photoVersion: Long? = null,
    val loginId: String? = null,
    val email: String? = null,
) {
    /**
     * The generated equals would compare the ByteArray by reference, so photoVersion is compared
     * in place of photo.
     */
    override fun equals(other: Any?): Boolean =
        other is AccountProfile &&
            name == other.name &&
            realm == other.realm &&
            statusMessage == other.statusMessage &&
            photoVersion == other.photoVersion &&
            loginId == other.loginId &&
            email == other.email

    /**
     * Hashes exactly the fields equals compares, so equal profiles always share a hash.
     */
    override fun hashCode(): Int =
        listOf(name, realm, statusMessage, photoVersion, loginId, email).hashCode()

    override fun toString(): String = "AccountProfile()"
}
