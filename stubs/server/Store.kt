// Stand-in for the app's chat server (not the real service): the in-memory state and its views.
package com.dalvitro.stubs.server

import java.io.File
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.util.Base64

/** A user account; [avatarVersion] grows with every upload and survives a delete. */
internal class User(
    val id: String, val realm: String, val displayName: String, val statusMessage: String,
    val phone: String?, val loginId: String?, val email: String?,
) {
    var avatar: ByteArray? = null
    var avatarVersion = 0L
}

/** A signed-in session; [refreshToken] rotates on refresh, [alive] is false after logout. */
internal class Session(val id: String, val user: User, var refreshToken: String) {
    var alive = true
}

/** A stored attachment; null [bytes] means the file is missing (404). */
internal class StoredAttachment(
    val id: String, val name: String, val kind: String, val contentType: String,
    val bytes: ByteArray?, val thumbnail: ByteArray?, val size: Long, val expired: Boolean,
)

/** A stored message. */
internal class Message(
    val seq: Long, val senderId: String, val text: String, val at: Instant,
    val attachment: StoredAttachment?, val clientMsgId: String?,
)

/** A room (direct, group_free, group_owned): members in join order, history (seq = index + 1), read seq per member. */
internal class Room(val id: String, val realm: String, val kind: String, val createdAt: Instant) {
    var name: String? = null
    var ownerUserId: String? = null
    val members = mutableListOf<String>()
    val messages = mutableListOf<Message>()
    val read = mutableMapOf<String, Long>()
    val isGroup get() = kind != "direct"
}

/** A pending friend request. */
internal class FriendRequest(val id: String, val from: String, val to: String, val createdAt: Instant)

/** A value that is valid until [expiry]. */
internal data class Expiring<T>(val value: T, val expiry: Instant)

/** All server state. Callers hold this object's lock while reading or changing it. */
internal class Store(seed: Seed, seedDir: File) {
    @Volatile var clock: () -> Instant = Instant::now
    @Volatile var accessTtl: Duration = Duration.ofMinutes(15)
    @Volatile var qrTtl: Duration = Duration.ofSeconds(60)

    val realms = seed.realms
    val users = LinkedHashMap<String, User>()
    val rooms = LinkedHashMap<String, Room>()

    /** userId → (friendId → since); symmetric. */
    val friends = HashMap<String, MutableMap<String, Instant>>()
    val requests = LinkedHashMap<String, FriendRequest>()

    /** viewerId → (userId → alias). */
    val aliases = HashMap<String, MutableMap<String, String>>()
    val sessions = HashMap<String, Session>()
    val access = HashMap<String, Expiring<Session>>()
    val handoffs = HashMap<String, Expiring<Pair<User, String>>>()
    val tickets = HashMap<String, Expiring<Session>>()
    val qrTokens = HashMap<String, Expiring<String>>()

    /** userId → (push token → device). */
    val devices = HashMap<String, MutableMap<String, Device>>()
    val reports = mutableListOf<Report>()
    val logouts = mutableListOf<String>()
    private val random = SecureRandom()
    private var counter = 0

    init {
        fun file(path: String?) = path?.let { File(seedDir, it) }?.takeIf { it.isFile }?.readBytes()
        for (u in seed.users) {
            val user = User(u.userId, u.realm, u.displayName, u.statusMessage, u.phone, u.loginId, u.email)
            file(u.avatar)?.let { user.avatar = it; user.avatarVersion = 1 }
            users[user.id] = user
        }
        for (f in seed.friends) link(f.a, f.b, Instant.parse(f.since))
        for (r in seed.friendRequests) {
            requests[r.requestId] = FriendRequest(r.requestId, r.from, r.to, Instant.parse(r.createdAt))
        }
        val attachments = seed.attachments.associate { a ->
            val bytes = file(a.file)
            val size = a.size ?: bytes?.size?.toLong() ?: 0L
            a.id to StoredAttachment(a.id, a.name, a.kind, a.contentType, bytes, file(a.thumbnail), size, a.expired)
        }
        for (r in seed.rooms) {
            val room = Room(r.roomId, users.getValue(r.members.first()).realm, r.kind, Instant.parse(r.createdAt))
            room.name = r.name
            room.ownerUserId = r.ownerUserId
            room.members += r.members
            r.messages.forEachIndexed { i, m ->
                val att = m.attachment?.let(attachments::getValue)
                room.messages += Message(i + 1L, m.senderId, m.text, Instant.parse(m.at), att, null)
            }
            room.read += r.read
            rooms[room.id] = room
        }
    }

    fun now(): Instant = clock()

    /** A random URL-safe token of [bytes] random bytes. */
    fun token(bytes: Int = 24): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))

    /** A new id like `g-3-Xy9_ab12`, matching `[A-Za-z0-9_-]{1,64}`. */
    fun newId(prefix: String): String = "$prefix-${++counter}-${token(6)}"

    /** Starts a session for [user] and returns its tokens. */
    fun openSession(user: User): Tokens =
        issue(Session(newId("s"), user, token(32)).also { sessions[it.id] = it })

    /** Issues a new access token for [s], with its current refresh token. */
    fun issue(s: Session): Tokens {
        val token = token(32)
        val expiry = now().plus(accessTtl)
        access[token] = Expiring(s, expiry)
        return Tokens(token, expiry.toString(), s.refreshToken, s.user.id, s.user.realm)
    }

    /** The live session of a valid, unexpired access token, or null. */
    fun sessionOf(accessToken: String): Session? =
        access[accessToken]?.takeIf { it.value.alive && now().isBefore(it.expiry) }?.value

    /** Ends [s]: its access tokens, refresh token and tickets stop working. */
    fun endSession(s: Session) {
        s.alive = false
        sessions.remove(s.id)
        access.values.removeIf { it.value === s }
        tickets.values.removeIf { it.value === s }
    }

    /** Makes every current access token expired. */
    fun expireAll() = access.replaceAll { _, v -> v.copy(expiry = now().minusSeconds(1)) }

    /** A user of [viewer]'s realm, or null; users of other realms are invisible. */
    fun visible(viewer: User, id: String): User? = users[id]?.takeIf { it.realm == viewer.realm }

    /** [user] as [viewer] sees them, alias applied. */
    fun peer(viewer: String, user: User): Peer {
        val alias = aliases[viewer]?.get(user.id)
        val original = alias?.let { user.displayName }
        return Peer(user.id, alias ?: user.displayName, user.avatar != null, version(user), original)
    }

    /** Avatar version, or null with no avatar. */
    fun version(u: User): Long? = if (u.avatar != null) u.avatarVersion else null

    /** The friend row for [user] as [viewer] sees it. */
    fun friendOut(viewer: String, user: User): FriendOut {
        val p = peer(viewer, user)
        val since = friends.getValue(viewer).getValue(user.id).toString()
        return FriendOut(user.id, p.displayName, since, user.statusMessage, p.hasAvatar, p.avatarVersion, p.original)
    }

    fun areFriends(a: String, b: String) = friends[a]?.containsKey(b) == true

    /** Makes [a] and [b] friends and drops pending requests between them. */
    fun link(a: String, b: String, since: Instant = now()) {
        friends.getOrPut(a) { HashMap() }[b] = since
        friends.getOrPut(b) { HashMap() }[a] = since
        requests.values.removeIf { setOf(it.from, it.to) == setOf(a, b) }
    }

    /** [m] on the wire; unreadBy = members other than the sender whose read seq is below it. */
    fun wire(room: Room, m: Message) = WireMessage(
        m.seq, "text", m.senderId, m.text, m.at.toString(), m.clientMsgId,
        m.attachment?.let {
            AttachmentOut(it.id, it.name, it.size, it.kind, it.contentType, it.expired, it.thumbnail != null)
        },
        room.members.count { it != m.senderId && (room.read[it] ?: 0L) < m.seq },
    )

    /** [room] as [viewer] sees it. */
    fun roomOut(viewer: String, room: Room): RoomOut {
        val members = room.members.mapNotNull(users::get)
        val read = room.read[viewer] ?: 0L
        return RoomOut(
            room.id, room.realm, room.kind,
            peer = if (room.isGroup) null else members.firstOrNull { it.id != viewer }?.let { peer(viewer, it) },
            name = room.name,
            ownerUserId = room.ownerUserId,
            members = members.map { peer(viewer, it) },
            lastMessage = room.messages.lastOrNull()?.let { LastMessage("text", it.text, it.at.toString()) },
            unread = room.messages.count { it.seq > read && it.senderId != viewer },
        )
    }

    /** Time of [room]'s newest activity, for ordering the room list. */
    fun lastActivity(room: Room): Instant = room.messages.lastOrNull()?.at ?: room.createdAt
}
