// Stand-in for the app's chat server (not the real service): friends, requests, phone search, aliases, QR.
package com.dalvitro.stubs.server

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.MockResponse

/** Handles the social routes, or returns null when the request is not one of them. */
internal fun Exchange.socialRoute(): MockResponse? = when {
    on("GET /api/friends") -> ok(
        store.friends[me.id].orEmpty().keys.map { store.friendOut(me.id, store.users.getValue(it)) }
            .sortedBy { it.displayName },
    )
    on("DELETE /api/friends/*") -> removeFriend(args[0])
    on("POST /api/friends/qr") -> createQr()
    on("POST /api/friends/qr/redeem") -> redeemQr()
    on("GET /api/friend-requests") -> listRequests()
    on("POST /api/friend-requests") -> sendRequest()
    on("POST /api/friend-requests/*/accept") -> accept(args[0])
    on("POST /api/friend-requests/*/reject") -> noContent().also { store.requests -= request(args[0]) { it.to }.id }
    on("DELETE /api/friend-requests/*") -> noContent().also { store.requests -= request(args[0]) { it.from }.id }
    on("POST /api/users/search") -> search()
    on("GET /api/aliases") ->
        ok(store.aliases[me.id].orEmpty().map { (id, a) -> AliasEntry(id, a, store.users.getValue(id).displayName) })
    on("PUT /api/aliases/*") -> putAlias(args[0])
    else -> null
}

/** A pending request whose [side] is the caller, or 404 request_not_found. */
private fun Exchange.request(id: String, side: (FriendRequest) -> String): FriendRequest =
    store.requests[id]?.takeIf { side(it) == me.id } ?: fail(404, "request_not_found")

private fun Exchange.removeFriend(id: String): MockResponse {
    if (!store.areFriends(me.id, id)) fail(404, "not_found")
    store.friends[me.id]?.remove(id)
    store.friends[id]?.remove(me.id)
    return noContent()
}

private fun Exchange.listRequests(): MockResponse {
    fun out(r: FriendRequest) = FriendRequestOut(
        r.id, store.peer(me.id, store.users.getValue(r.from)), store.peer(me.id, store.users.getValue(r.to)),
        r.createdAt.toString(), "pending",
    )
    val all = store.requests.values
    return ok(FriendRequestsOut(all.filter { it.to == me.id }.map(::out), all.filter { it.from == me.id }.map(::out)))
}

private fun Exchange.sendRequest(): MockResponse {
    val target = store.visible(me, str("targetUserId")) ?: fail(404, "user_not_found")
    if (target.id == me.id) fail(400, "invalid_request")
    if (store.areFriends(me.id, target.id)) fail(409, "already_friends")
    val incoming = store.requests.values.firstOrNull { it.from == target.id && it.to == me.id }
    val status = if (incoming != null) "accepted" else "pending"
    val r = incoming
        ?: store.requests.values.firstOrNull { it.from == me.id && it.to == target.id }
        ?: FriendRequest(store.newId("fr"), me.id, target.id, store.now()).also { store.requests[it.id] = it }
    if (incoming != null) store.link(me.id, target.id)
    return json(buildJsonObject { put("requestId", r.id); put("status", status) })
}

private fun Exchange.accept(id: String): MockResponse {
    val r = request(id) { it.to }
    val from = store.users.getValue(r.from)
    store.link(me.id, from.id)
    return ok(store.friendOut(me.id, from))
}

private fun Exchange.search(): MockResponse {
    val e164 = str("e164").takeIf { E164.matches(it) } ?: fail(400, "invalid_request")
    val users = store.users.values.filter { it.realm == me.realm && it.phone == e164 }.map { store.peer(me.id, it) }
    return ok(mapOf("users" to users))
}

private fun Exchange.putAlias(id: String): MockResponse {
    val user = store.visible(me, id) ?: fail(404, "user_not_found")
    if (user.id == me.id) fail(400, "invalid_request")
    val raw = str("alias")
    val alias = raw.trim()
    if (raw.any { it == '\n' || it == '\r' } || alias.codePointCount(0, alias.length) > 30) fail(400, "alias_invalid")
    val mine = store.aliases.getOrPut(me.id) { HashMap() }
    if (alias.isEmpty()) mine.remove(user.id) else mine[user.id] = alias
    return ok(AliasResult(user.id, alias.ifEmpty { null }))
}

private fun Exchange.createQr(): MockResponse {
    val now = store.now()
    store.qrTokens.values.removeIf { !now.isBefore(it.expiry) }
    val token = store.token()
    val expiry = now.plus(store.qrTtl)
    store.qrTokens[token] = Expiring(me.id, expiry)
    return ok(QrToken(token, expiry.toString()))
}

private fun Exchange.redeemQr(): MockResponse {
    val ownerId = store.qrTokens[str("token")]?.takeIf { store.now().isBefore(it.expiry) }?.value
        ?: fail(400, "qr_invalid")
    if (ownerId == me.id) fail(400, "invalid_request")
    val owner = store.visible(me, ownerId) ?: fail(400, "qr_invalid")
    if (store.areFriends(me.id, owner.id)) fail(409, "already_friends")
    store.link(me.id, owner.id)
    return ok(store.friendOut(me.id, owner))
}

private val E164 = Regex("\\+[1-9][0-9]{6,14}")
