package com.dalvitro.evomessenger.chat

/** A change to a member's on-screen label. */
data class AliasChange(
    val userId: String,
    /** The label shown for the member. */
    val displayName: String,
    /** The name behind the label, if known. */
    val original: String?,
)
