/*
 * Implements AliasApi over HTTP through SessionManager.request: put sends a JSON body holding the
 * alias to a per-user path and returns the alias decoded from the reply, while list fetches every
 * entry. Both methods treat any status other than 200 as an error and throw ApiException with the
 * code parsed from the response body. A 200 reply whose body fails to decode also throws, as
 * INTERNAL_ERROR with status 200.
 */
package com.dalvitro.evomessenger.chat

import com.dalvitro.evomessenger.auth.ApiException
import com.dalvitro.evomessenger.auth.ErrorCode
import com.dalvitro.evomessenger.auth.SessionManager
import com.dalvitro.evomessenger.auth.wireJson
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import java.net.URLEncoder

class HttpAliasApi(private val session: SessionManager) : AliasApi {

    override suspend fun put(userId: String, alias: String): String? {
        // The user id is percent-encoded as a single segment, so "a b/c" becomes "a%20b%2Fc"
        // instead of adding path levels.
        val path = "/api/aliases/" + encodeSegment(userId)
        val res = session.request(
            method = "PUT", path = path,
            body = wireJson.encodeToString(AliasBody(alias)),
        )
        if (res.status != 200) throw ApiException(ErrorCode.parse(res.body), res.status)
        return try {
            wireJson.decodeFromString<AliasResult>(res.body).alias
        } catch (e: SerializationException) {
            throw ApiException(ErrorCode.INTERNAL_ERROR, 200)
        }
    }

    override suspend fun list(): List<AliasEntry> {
        val res = session.request("GET", "/api/aliases")
        if (res.status != 200) throw ApiException(ErrorCode.parse(res.body), res.status)
        val entries = try {
            wireJson.decodeFromString(ListSerializer(AliasEntry.serializer()), res.body)
        } catch (e: SerializationException) {
            throw ApiException(ErrorCode.INTERNAL_ERROR, 200)
        }
        // Entries with an empty userId are dropped from the returned list.
        return entries.filter { it.userId.isNotEmpty() }
    }

    /**
     * `URLEncoder` speaks `application/x-www-form-urlencoded`, which turns spaces into `+`.
     * In a URL path a `+` is not a space, so spaces are sent as `%20` instead.
     */
    private fun encodeSegment(segment: String): String =
        URLEncoder.encode(segment, "UTF-8").replace("+", "%20")
}
