package com.dalvitro.evomessenger.ui

/**
 * Отображаемые данные аккаунта входа.
 *
 * [photo] — сырые байты аватара; в сравнении и хеше не участвует, вместо него
 * учитывается [photoVersion]. Любое поле может отсутствовать.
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
