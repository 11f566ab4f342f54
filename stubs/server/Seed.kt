// Stand-in for the app's chat server (not the real service): the seed file's schema.
package com.dalvitro.stubs.server

import kotlinx.serialization.Serializable
import java.io.File

/** Starting data of a [StubServer]; file paths inside are relative to the seed file's folder. */
@Serializable
data class Seed(
    val realms: List<SeedRealm>,
    val users: List<SeedUser>,
    val friends: List<SeedFriendship> = emptyList(),
    val friendRequests: List<SeedRequest> = emptyList(),
    val attachments: List<SeedAttachment> = emptyList(),
    val rooms: List<SeedRoom> = emptyList(),
) {
    companion object {
        /** Reads a seed file. */
        fun load(file: File): Seed = stubJson.decodeFromString(serializer(), file.readText())
    }
}

/** A realm and the user that sign-in hands off to by default. */
@Serializable
data class SeedRealm(val realm: String, val displayName: String, val defaultUser: String)

/** A user; [avatar] names an image file. */
@Serializable
data class SeedUser(
    val userId: String,
    val realm: String,
    val displayName: String,
    val statusMessage: String = "",
    val phone: String? = null,
    val loginId: String? = null,
    val email: String? = null,
    val avatar: String? = null,
)

/** Two users who are friends since [since]. */
@Serializable
data class SeedFriendship(val a: String, val b: String, val since: String)

/** A pending friend request. */
@Serializable
data class SeedRequest(val requestId: String, val from: String, val to: String, val createdAt: String)

/** An attachment; a [file] that does not exist makes downloads answer 404. */
@Serializable
data class SeedAttachment(
    val id: String,
    val name: String,
    val kind: String = "file",
    val contentType: String = "application/octet-stream",
    val file: String,
    val thumbnail: String? = null,
    val size: Long? = null,
    val expired: Boolean = false,
)

/** A room with its history; [read] maps a member to the highest seq they have read. */
@Serializable
data class SeedRoom(
    val roomId: String,
    val kind: String,
    val members: List<String>,
    val name: String? = null,
    val ownerUserId: String? = null,
    val createdAt: String,
    val read: Map<String, Long> = emptyMap(),
    val messages: List<SeedMessage> = emptyList(),
)

/** A message; [attachment] names a [SeedAttachment] id. */
@Serializable
data class SeedMessage(val senderId: String, val text: String = "", val at: String, val attachment: String? = null)
