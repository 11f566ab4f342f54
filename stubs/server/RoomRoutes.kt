// Stand-in for the app's chat server (not the real service): rooms, groups, history and attachments.
package com.dalvitro.stubs.server

import okhttp3.mockwebserver.MockResponse

/** Handles the room routes, or returns null when the request is not one of them. */
internal fun Exchange.roomRoute(): MockResponse? = when {
    on("GET /api/rooms") -> ok(store.rooms.values.filter { me.id in it.members }
        .sortedByDescending(store::lastActivity).map { store.roomOut(me.id, it) })
    on("POST /api/rooms") -> createDirect()
    on("POST /api/rooms/groups") -> createGroup()
    on("PATCH /api/rooms/*") -> rename(myGroup(args[0]))
    on("GET /api/rooms/*/messages") -> history(myRoom(args[0]))
    on("POST /api/rooms/*/members") -> addMember(myGroup(args[0]))
    on("DELETE /api/rooms/*/members/*") -> removeMember(myGroup(args[0]), args[1])
    on("PUT /api/rooms/*/owner") -> transfer(myGroup(args[0]))
    on("GET /api/rooms/*/attachments/*") -> attachment(false)
    on("GET /api/rooms/*/attachments/*/thumbnail") -> attachment(true)
    else -> null
}

/** A room the caller is a member of, or 404 room_not_found. */
private fun Exchange.myRoom(id: String): Room =
    store.rooms[id]?.takeIf { me.id in it.members } ?: fail(404, "room_not_found")

/** A group the caller is a member of; a direct room fails with 400 invalid_request. */
private fun Exchange.myGroup(id: String): Room = myRoom(id).also { if (!it.isGroup) fail(400, "invalid_request") }

/** Fails with 403 unless the caller may invite to / rename [room] (owned: owner only; free: any member). */
private fun Exchange.requireManager(room: Room) {
    if (room.kind == "group_owned" && room.ownerUserId != me.id) fail(403, "invalid_request")
}

/** A valid group name (trimmed, 1–50 chars, no line break), or 400 invalid_request. */
private fun groupName(raw: String): String {
    val name = raw.trim()
    if (name.isEmpty() || name.length > 50 || raw.any { it == '\n' || it == '\r' }) fail(400, "invalid_request")
    return name
}

private fun Exchange.createDirect(): MockResponse {
    val id = str("peerUserId")
    if (id == me.id) fail(400, "invalid_request")
    val peer = store.visible(me, id) ?: fail(404, "user_not_found")
    val room = store.rooms.values.firstOrNull { it.kind == "direct" && it.members.toSet() == setOf(me.id, peer.id) }
        ?: Room(store.newId("d"), me.realm, "direct", store.now()).also {
            it.members += listOf(me.id, peer.id)
            store.rooms[it.id] = it
            hub.roomEvent(listOf(peer.id), it)
        }
    return ok(CreatedRoom(room.id, store.peer(me.id, peer), room.createdAt.toString()))
}

private fun Exchange.createGroup(): MockResponse {
    val name = groupName(str("name"))
    val kind = when (str("type")) {
        "free" -> "group_free"
        "owned" -> "group_owned"
        else -> fail(400, "invalid_request")
    }
    val others = strings("memberUserIds").distinct().filter { it != me.id }
    if (others.isEmpty()) fail(400, "invalid_request")
    if (others.size > MAX_MEMBERS - 1) fail(409, "group_full")
    others.forEach { store.visible(me, it) ?: fail(404, "user_not_found") }
    val room = Room(store.newId("g"), me.realm, kind, store.now())
    room.name = name
    if (kind == "group_owned") room.ownerUserId = me.id
    room.members += listOf(me.id) + others
    store.rooms[room.id] = room
    hub.roomEvent(others, room)
    return ok(store.roomOut(me.id, room))
}

private fun Exchange.rename(room: Room): MockResponse {
    requireManager(room)
    room.name = groupName(str("name"))
    hub.roomEvent(room.members, room)
    return ok(store.roomOut(me.id, room))
}

private fun Exchange.history(room: Room): MockResponse {
    fun num(name: String) =
        query(name)?.let { it.toLongOrNull()?.takeIf { n -> n > 0 } ?: fail(400, "invalid_request") }
    val before = num("before")
    val limit = (num("limit") ?: 50L).coerceAtMost(200L).toInt()
    val older = if (before == null) room.messages else room.messages.filter { it.seq < before }
    val page = older.takeLast(limit).asReversed().map { store.wire(room, it) }
    return ok(MessagePage(page, older.size > limit))
}

private fun Exchange.addMember(room: Room): MockResponse {
    requireManager(room)
    val user = store.visible(me, str("userId")) ?: fail(404, "user_not_found")
    if (user.id !in room.members) {
        if (room.members.size >= MAX_MEMBERS) fail(409, "group_full")
        room.members += user.id
        room.read[user.id] = room.messages.size.toLong()
        hub.roomEvent(listOf(user.id), room)
        hub.membersEvent(room.members, room, "joined", user)
    }
    return ok(store.roomOut(me.id, room))
}

private fun Exchange.removeMember(room: Room, userId: String): MockResponse {
    val leaving = userId == me.id
    if (!leaving && (room.kind != "group_owned" || room.ownerUserId != me.id)) fail(403, "invalid_request")
    val user = store.users[userId]?.takeIf { it.id in room.members } ?: fail(404, "user_not_found")
    room.members -= user.id
    room.read -= user.id
    hub.membersEvent(room.members + user.id, room, if (leaving) "left" else "removed", user)
    if (room.ownerUserId == user.id) {
        room.ownerUserId = room.members.firstOrNull()
        room.ownerUserId?.let { hub.membersEvent(room.members, room, "owner", store.users.getValue(it)) }
    }
    return noContent()
}

private fun Exchange.transfer(room: Room): MockResponse {
    if (room.kind != "group_owned") fail(400, "invalid_request")
    if (room.ownerUserId != me.id) fail(403, "invalid_request")
    val user = store.users[str("userId")]?.takeIf { it.id in room.members } ?: fail(404, "user_not_found")
    if (user.id != me.id) {
        room.ownerUserId = user.id
        hub.membersEvent(room.members, room, "owner", user)
    }
    return noContent()
}

private fun Exchange.attachment(thumbnail: Boolean): MockResponse {
    val room = store.rooms[args[0]] ?: fail(404, "room_not_found")
    if (me.id !in room.members) fail(403, "invalid_request")
    val att = room.messages.firstNotNullOfOrNull { m -> m.attachment?.takeIf { it.id == args[1] } }
        ?: fail(404, "not_found")
    if (att.expired) fail(404, "not_found")
    val data = (if (thumbnail) att.thumbnail else att.bytes) ?: fail(404, "not_found")
    return bytes(data, if (thumbnail) imageType(data) ?: "application/octet-stream" else att.contentType)
}

/** Largest group, creator included. */
private const val MAX_MEMBERS = 10
