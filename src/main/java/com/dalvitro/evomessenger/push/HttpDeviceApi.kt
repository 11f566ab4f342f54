/*
 * Registers and removes this device's push token on the server through SessionManager.request.
 * Both methods check the token first, send a body encoded with wireJson, and turn any status but
 * 204 into an ApiException.
 */
package com.dalvitro.evomessenger.push

import com.dalvitro.evomessenger.auth.ApiException
import com.dalvitro.evomessenger.auth.ErrorCode
import com.dalvitro.evomessenger.auth.SessionManager
import com.dalvitro.evomessenger.auth.wireJson

/**
 * [DeviceApi] over [SessionManager]:
 * PUT /api/me/devices with body {platform:"android", token[, appVersion]}; DELETE /api/me/devices
 * with body {token}; a 204 response means success. An invalid token is rejected before the request.
 */
class HttpDeviceApi(private val session: SessionManager) : DeviceApi {
  override suspend fun register(token: String, appVersion: String?) {
    // require throws IllegalArgumentException, so an invalid token never reaches the network.
    require(DeviceRules.tokenValid(token)) { "invalid device token" }
    // appVersion passes through DeviceRules.appVersionOrNull, so the body may carry it as null.
    val res = session.request(
      method = "PUT",
      path = "/api/me/devices",
      body = wireJson.encodeToString(
        DeviceRegisterBody.serializer(),
        DeviceRegisterBody(
          platform = "android",
          token = token,
          appVersion = DeviceRules.appVersionOrNull(appVersion),
        ),
      ),
    )
    // Any other status, even another 2xx code such as 200, counts as failure.
    if (res.status != 204) throw ApiException(ErrorCode.parse(res.body), res.status)
  }

  override suspend fun unregister(token: String) {
    require(DeviceRules.tokenValid(token)) { "invalid device token" }
    val res = session.request(
      method = "DELETE",
      path = "/api/me/devices",
      body = wireJson.encodeToString(DeviceTokenBody.serializer(), DeviceTokenBody(token)),
    )
    if (res.status != 204) throw ApiException(ErrorCode.parse(res.body), res.status)
  }
}
