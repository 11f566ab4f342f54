/*
 * Creates and redeems friend QR tokens through the session. Each public method nests two helpers:
 * ok checks the status before decode parses the body. A non-200 status therefore surfaces with its
 * own parsed code, and bad JSON becomes INTERNAL_ERROR with status 200. An empty token or userId
 * is also rejected as INTERNAL_ERROR.
 */
package com.dalvitro.evomessenger.chat

import com.dalvitro.evomessenger.auth.ApiException
import com.dalvitro.evomessenger.auth.ErrorCode
import com.dalvitro.evomessenger.auth.SessionManager
import com.dalvitro.evomessenger.auth.wireJson
import com.dalvitro.evomessenger.net.HttpResponse
import kotlinx.serialization.SerializationException

/** Friend QR endpoints: create a QR token and redeem one. */
class HttpQrApi(private val session: SessionManager) : QrApi {

    override suspend fun createQr(): QrToken {
        val t = decode { wireJson.decodeFromString(QrToken.serializer(), ok(session.request("POST", "/api/friends/qr"))) }
        if (t.token.isEmpty()) throw ApiException(ErrorCode.INTERNAL_ERROR, 200)
        return t
    }

    override suspend fun redeem(token: String): Friend {
        // The token goes in a JSON body, not the URL, so it needs no path encoding.
        val body = wireJson.encodeToString(QrRedeemBody.serializer(), QrRedeemBody(token))
        val f = decode { wireJson.decodeFromString(Friend.serializer(), ok(session.request("POST", "/api/friends/qr/redeem", body = body))) }
        if (f.userId.isEmpty()) throw ApiException(ErrorCode.INTERNAL_ERROR, 200)
        return f
    }

    private fun ok(res: HttpResponse): String {
        if (res.status != 200) throw ApiException(ErrorCode.parse(res.body), res.status)
        return res.body
    }

    /**
     * Being inline lets block call the suspending session.request. Only SerializationException is
     * caught, so the ApiException from ok passes through unchanged.
     */
    private inline fun <T> decode(block: () -> T): T =
        try {
            block()
        } catch (e: SerializationException) {
            throw ApiException(ErrorCode.INTERNAL_ERROR, 200)
        }
}
