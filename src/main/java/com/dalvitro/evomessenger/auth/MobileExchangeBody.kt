package com.dalvitro.evomessenger.auth

import kotlinx.serialization.Serializable

/** Exchange request body: the handoff plus the app's PKCE verifier. */
@Serializable
class MobileExchangeBody(val handoff: String, val appVerifier: String)
