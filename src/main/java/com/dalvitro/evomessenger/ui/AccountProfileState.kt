package com.dalvitro.evomessenger.ui

/**
 * What the "your profile" screen reads: the card, whether a load is in flight,
 * and whether loading failed.
 */
data class AccountProfileState(
    val profile: AccountProfile? = null,
    val loading: Boolean = false,
    val failed: Boolean = false,
)
