package com.dalvitro.evomessenger.chat

import com.dalvitro.evomessenger.auth.ApiException

/** Own and other users' profiles and avatars. */
interface ProfileApi {
    @Throws(ApiException::class)
    suspend fun me(): MyProfile

    @Throws(ApiException::class)
    suspend fun user(userId: String): UserProfile

    /** Avatar image bytes, or null when the user has none. */
    suspend fun avatar(userId: String): ByteArray?

    @Throws(ApiException::class)
    suspend fun uploadAvatar(bytes: ByteArray): MyProfile

    @Throws(ApiException::class)
    suspend fun deleteAvatar()
}
