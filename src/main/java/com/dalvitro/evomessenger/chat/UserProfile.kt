package com.dalvitro.evomessenger.chat

import kotlinx.serialization.Serializable

/**
 * User profile (display name, status message, avatar state). Separate from [Peer].
 */
@Serializable
class UserProfile(
    val userId: String = "",
    val displayName: String = "",
    val statusMessage: String = "",
    val hasAvatar: Boolean = false,
    val avatarVersion: Long? = null,
    /** Display name as originally entered, if known. */
    val originalDisplayName: String? = null,
) {
    // Field values are intentionally left out of the string form.
    override fun toString(): String = "UserProfile()"
}
