package com.dalvitro.evomessenger.auth

import kotlinx.serialization.Serializable

/** Token refresh request body. */
@Serializable
class MobileRefreshBody(val refreshToken: String, val client: String)
