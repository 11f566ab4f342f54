package com.dalvitro.evomessenger.chat

import kotlinx.serialization.Serializable

/** The user's own profile. */
@Serializable
class MyProfile(
    val userId: String = "",
    val displayName: String = "",
    val statusMessage: String = "",
    val hasAvatar: Boolean = false,
    val avatarVersion: Long? = null,
    val loginId: String? = null,
    val email: String? = null,
) {
    /** Leaves out every profile field. */
    override fun toString(): String = "MyProfile()"
}
