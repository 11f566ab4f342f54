package com.dalvitro.evomessenger.push

import com.dalvitro.evomessenger.auth.ApiException

/**
 * The FCM device endpoints. The `appVersion` sent with [register] is optional.
 */
interface DeviceApi {
    /**
     * Only register declares ApiException; unregister declares no checked exception.
     */
    @Throws(ApiException::class)
    suspend fun register(token: String, appVersion: String?)

    suspend fun unregister(token: String)
}
