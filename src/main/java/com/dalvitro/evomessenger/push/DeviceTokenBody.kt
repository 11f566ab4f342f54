/*
 * Serializable request body that wraps a single device token string.
 */
package com.dalvitro.evomessenger.push

import kotlinx.serialization.Serializable

@Serializable
class DeviceTokenBody(val token: String)
