/*
 * Holds one friend's profile as a value record that kotlinx.serialization can encode and decode.
 */
package com.dalvitro.evomessenger.chat

import kotlinx.serialization.Serializable

/**
 * Input being decoded may omit the last four fields, since each of them has a default.
 */
@Serializable
data class Friend(
    val userId: String,
    val displayName: String,
    val since: String,
    val statusMessage: String = "",
    val hasAvatar: Boolean = false,
    val avatarVersion: Long? = null,
    val originalDisplayName: String? = null,
)
