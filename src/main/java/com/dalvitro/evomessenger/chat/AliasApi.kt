package com.dalvitro.evomessenger.chat

import com.dalvitro.evomessenger.auth.ApiException
import java.io.UnsupportedEncodingException

/** Loads and saves aliases. */
interface AliasApi {
    /** Current aliases. */
    @Throws(ApiException::class)
    suspend fun list(): List<AliasEntry>

    /** Sets one alias and returns the server's reply. */
    @Throws(ApiException::class, UnsupportedEncodingException::class)
    suspend fun put(userId: String, alias: String): String?
}
