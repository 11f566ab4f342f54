package com.dalvitro.evomessenger.auth

import kotlinx.serialization.Serializable

/**
 * One entry of the GET /api/realms array: the realm key and the name shown
 * for it. Decoded with `wireJson`.
 */
@Serializable
data class Realm(val realm: String, val displayName: String)
