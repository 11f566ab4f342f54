/*
 * Sends profile and avatar requests through the session and maps their results to profile objects
 * or errors. Each call makes one request and checks the status. A wrong status becomes an
 * ApiException whose code is parsed from the body and whose status is the real one. JSON bodies
 * are decoded with wireJson, and bad JSON or an empty userId becomes INTERNAL_ERROR with status
 * 200. avatar is the one call that never throws on status: it returns null instead.
 */
package com.dalvitro.evomessenger.chat

import com.dalvitro.evomessenger.auth.ApiException
import com.dalvitro.evomessenger.auth.ErrorCode
import com.dalvitro.evomessenger.auth.SessionManager
import com.dalvitro.evomessenger.auth.wireJson
import kotlinx.serialization.SerializationException

/**
 * Profile endpoints: own and other users' profiles as JSON, avatars as raw bytes;
 * avatar deletion expects 204.
 */
class HttpProfileApi(private val session: SessionManager) : ProfileApi {

    override suspend fun me(): MyProfile {
        val res = session.request("GET", "/api/me/profile")
        // Any non-200, including other 2xx codes, counts as failure.
        if (res.status != 200) throw ApiException(ErrorCode.parse(res.body), res.status)
        return try {
            wireJson.decodeFromString(MyProfile.serializer(), res.body)
        } catch (e: SerializationException) {
            // Status 200 is reported because the transport succeeded, yet the payload could not be
            // used.
            throw ApiException(ErrorCode.INTERNAL_ERROR, 200)
        }
    }

    override suspend fun user(userId: String): UserProfile {
        // URLEncoder form-encodes spaces as '+', which a path segment needs as %20
        val enc = java.net.URLEncoder.encode(userId, "UTF-8").replace("+", "%20")
        val res = session.request("GET", "/api/users/$enc/profile")
        if (res.status != 200) throw ApiException(ErrorCode.parse(res.body), res.status)
        val p = try {
            wireJson.decodeFromString(UserProfile.serializer(), res.body)
        } catch (e: SerializationException) {
            throw ApiException(ErrorCode.INTERNAL_ERROR, 200)
        }
        // A profile with an empty userId is treated as a malformed response, not as a valid user.
        if (p.userId.isEmpty()) throw ApiException(ErrorCode.INTERNAL_ERROR, 200)
        return p
    }

    override suspend fun avatar(userId: String): ByteArray? {
        // Encoded the same way as in user, so both calls address the same path segment.
        val enc = java.net.URLEncoder.encode(userId, "UTF-8").replace("+", "%20")
        val res = session.request("GET", "/api/users/$enc/avatar", binary = true)
        // A 404 and a 200 with zero bytes both give null, so callers cannot tell "no avatar" from
        // a failed fetch.
        return if (res.status == 200 && res.bytes.isNotEmpty()) res.bytes else null
    }

    override suspend fun uploadAvatar(bytes: ByteArray): MyProfile {
        val res = session.request("PUT", "/api/me/profile/avatar", null, false, true, bytes)
        if (res.status != 200) throw ApiException(ErrorCode.parse(res.body), res.status)
        val p = try {
            wireJson.decodeFromString(MyProfile.serializer(), res.body)
        } catch (e: SerializationException) {
            throw ApiException(ErrorCode.INTERNAL_ERROR, 200)
        }
        if (p.userId.isEmpty()) throw ApiException(ErrorCode.INTERNAL_ERROR, 200)
        return p
    }

    override suspend fun deleteAvatar() {
        val res = session.request("DELETE", "/api/me/profile/avatar", null, false, true)
        // Only 204 counts as success; even a 200 here throws.
        if (res.status != 204) throw ApiException(ErrorCode.parse(res.body), res.status)
    }
}
