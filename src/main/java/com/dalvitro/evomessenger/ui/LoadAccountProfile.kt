package com.dalvitro.evomessenger.ui

/**
 * Loads the current user's profile. Just a suspend fun — the coroutine scope
 * comes from the call site.
 */
suspend fun loadAccountProfile(profileModel: AccountProfileModel) {
    // Any exception from load reaches the caller; nothing is caught here.
    profileModel.load()
}
