// Stand-in for the app's chat server (not the real service): JSON shapes sent on the wire.
package com.dalvitro.stubs.server

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** JSON settings: defaults and nulls are written out, unknown input keys are ignored. */
val stubJson = Json { encodeDefaults = true; ignoreUnknownKeys = true }

/** An entry of `GET /api/realms`. */
@Serializable
data class RealmOut(val realm: String, val displayName: String)

/** Tokens of one session (`TokenResponse` on the wire). */
@Serializable
data class Tokens(
    val accessToken: String,
    val accessExpiresAt: String,
    val refreshToken: String,
    val userId: String,
    val realm: String,
)

/** A user as the viewer sees them; [original] is their own name when [displayName] is the viewer's alias. */
@Serializable
data class Peer(
    val userId: String,
    val displayName: String,
    val hasAvatar: Boolean,
    val avatarVersion: Long?,
    val original: String?,
)

/** Preview of a room's newest message (text "" for an attachment). */
@Serializable
data class LastMessage(val type: String, val text: String, val at: String)

/** A room as one viewer sees it. */
@Serializable
data class RoomOut(
    val roomId: String, val realm: String, val kind: String, val peer: Peer?, val name: String?,
    val ownerUserId: String?, val members: List<Peer>, val lastMessage: LastMessage?, val unread: Int,
)

/** Reply of `POST /api/rooms`. */
@Serializable
data class CreatedRoom(val roomId: String, val peer: Peer, val createdAt: String)

/** A file attached to a message. */
@Serializable
data class AttachmentOut(
    val id: String, val name: String, val size: Long, val kind: String,
    val contentType: String, val expired: Boolean, val hasThumbnail: Boolean,
)

/** A stored message. */
@Serializable
data class WireMessage(
    val seq: Long, val type: String, val senderId: String, val text: String, val at: String,
    val clientMsgId: String?, val attachment: AttachmentOut?, val unreadBy: Int,
)

/** One page of history, newest first. */
@Serializable
data class MessagePage(val messages: List<WireMessage>, val hasMore: Boolean)

/** A friend as the viewer sees them. */
@Serializable
data class FriendOut(
    val userId: String, val displayName: String, val since: String, val statusMessage: String,
    val hasAvatar: Boolean, val avatarVersion: Long?, val originalDisplayName: String?,
)

/** A pending friend request. */
@Serializable
data class FriendRequestOut(
    val requestId: String, val from: Peer, val to: Peer, val createdAt: String, val status: String,
)

/** Reply of `GET /api/friend-requests`. */
@Serializable
data class FriendRequestsOut(val incoming: List<FriendRequestOut>, val outgoing: List<FriendRequestOut>)

/** The caller's own profile. */
@Serializable
data class MyProfile(
    val userId: String, val displayName: String, val statusMessage: String, val hasAvatar: Boolean,
    val avatarVersion: Long?, val loginId: String?, val email: String?,
)

/** Another user's profile as the viewer sees it. */
@Serializable
data class UserProfile(
    val userId: String, val displayName: String, val statusMessage: String, val hasAvatar: Boolean,
    val avatarVersion: Long?, val originalDisplayName: String?,
)

/** One alias the viewer has set. */
@Serializable
data class AliasEntry(val userId: String, val alias: String, val originalDisplayName: String)

/** Reply of `PUT /api/aliases/{userId}`; [alias] is null after a reset. */
@Serializable
data class AliasResult(val userId: String, val alias: String?)

/** A QR friend token. */
@Serializable
data class QrToken(val token: String, val expiresAt: String)

/** A drafted report; [redactions] counts masked e-mail addresses and phone numbers. */
@Serializable
data class ReportDraft(
    val kind: String, val title: String, val body: String, val version: String?, val os: String?, val redactions: Int,
)

/** A report sent with `POST /api/me/reports`, kept for tests. */
@Serializable
data class Report(val userId: String, val kind: String, val title: String, val body: String, val at: String)

/** A push device registered with `PUT /api/me/devices`, kept for tests. */
@Serializable
data class Device(val platform: String, val token: String, val appVersion: String?, val at: String)
