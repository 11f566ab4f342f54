package com.dalvitro.evomessenger.chat

import com.dalvitro.evomessenger.auth.ApiException

/** Friend QR codes: create one of my own, redeem someone else's. */
interface QrApi {
    @Throws(ApiException::class)
    suspend fun createQr(): QrToken

    @Throws(ApiException::class)
    suspend fun redeem(token: String): Friend
}
