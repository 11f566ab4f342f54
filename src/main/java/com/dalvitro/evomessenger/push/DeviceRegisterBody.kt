/*
 * Serializable request body pairing a platform and token with an optional appVersion defaulting to
 * null.
 */
package com.dalvitro.evomessenger.push

import kotlinx.serialization.Serializable

@Serializable
class DeviceRegisterBody(
    val platform: String,
    val token: String,
    val appVersion: String? = null,
)
