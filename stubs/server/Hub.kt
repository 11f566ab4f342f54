// Stand-in for the app's chat server (not the real service): the chat WebSocket and its live frames.
package com.dalvitro.stubs.server

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import java.time.Duration

/** Open chat sockets per user: sends live frames and handles the client's `message` and `read` frames. */
internal class Hub(private val store: Store) {
    /** userId → open sockets; guarded by the [store] lock. */
    private val sockets = HashMap<String, MutableSet<WebSocket>>()

    /** Users whose incoming frames are lost on the way (a test hook); guarded by the [store] lock. */
    val losing = HashSet<String>()

    /** Issues a single-use ticket for [s], valid for 30 s. */
    fun newTicket(s: Session): String =
        store.token().also { store.tickets[it] = Expiring(s, store.now().plus(Duration.ofSeconds(30))) }

    /** Upgrades to a chat socket for a valid [ticket] (consumed), else 401 without upgrade. */
    fun upgrade(ticket: String?): MockResponse {
        val t = ticket?.let(store.tickets::remove)?.takeIf { it.value.alive && store.now().isBefore(it.expiry) }
        return MockResponse().withWebSocketUpgrade(Listener(t?.value?.user ?: fail(401, "unauthenticated")))
    }

    fun count(userId: String): Int = synchronized(store) { sockets[userId]?.size ?: 0 }

    /** Closes every socket of [userId] with [code]; returns how many. */
    fun close(userId: String, code: Int, reason: String): Int = synchronized(store) {
        sockets.remove(userId).orEmpty().onEach { it.close(code, reason) }.size
    }

    /** Sends `{"type":"room",…}` about [room] to [userIds]. */
    fun roomEvent(userIds: Collection<String>, room: Room) = send(userIds) {
        buildJsonObject {
            put("type", "room"); put("roomId", room.id); put("kind", room.kind)
            room.name?.let { put("name", it) }
            room.ownerUserId?.let { put("ownerUserId", it) }
        }
    }

    /** Sends `{"type":"members",…}` about [user] to [userIds], each with their own alias applied. */
    fun membersEvent(userIds: Collection<String>, room: Room, event: String, user: User) = send(userIds) { viewer ->
        buildJsonObject {
            put("type", "members"); put("roomId", room.id); put("event", event)
            put("user", stubJson.encodeToJsonElement(store.peer(viewer, user)))
        }
    }

    private fun send(userIds: Collection<String>, frame: (String) -> JsonObject) {
        for (id in userIds.toSet()) {
            val open = sockets[id] ?: continue
            val text = frame(id).toString()
            open.forEach { it.send(text) }
        }
    }

    private fun onFrame(user: User, ws: WebSocket, text: String) {
        val o = runCatching { stubJson.parseToJsonElement(text) as? JsonObject }.getOrNull()
            ?: return ws.error(null, "invalid_request")
        when (o.str("type")) {
            "message" -> message(user, ws, o)
            "read" -> read(user, ws, o)
            else -> ws.error(null, "invalid_request")
        }
    }

    /** Stores a message with the next seq and sends it to all members; a known clientMsgId goes to the sender only. */
    private fun message(user: User, ws: WebSocket, o: JsonObject) {
        val cid = o.str("clientMsgId")
        val room = o.str("roomId")?.let(store.rooms::get)?.takeIf { user.id in it.members }
            ?: return ws.error(cid, "room_not_found")
        val text = o.str("text")
        if (text.isNullOrBlank()) return ws.error(cid, "invalid_request")
        if (text.length > 4096) return ws.error(cid, "message_too_large")
        val stored = cid?.let { c -> room.messages.firstOrNull { it.senderId == user.id && it.clientMsgId == c } }
        val m = stored
            ?: Message(room.messages.size + 1L, user.id, text, store.now(), null, cid).also { room.messages += it }
        val wire = stubJson.encodeToJsonElement(store.wire(room, m)).jsonObject
        val frame = JsonObject(mapOf("type" to JsonPrimitive("message"), "roomId" to JsonPrimitive(room.id)) +
            wire.filter { (k, v) -> k != "type" && v != JsonNull })
        send(if (stored != null) listOf(user.id) else room.members) { frame }
    }

    /** Advances the reader's read seq (monotonic, capped at the newest seq) and tells the members. */
    private fun read(user: User, ws: WebSocket, o: JsonObject) {
        val room = o.str("roomId")?.let(store.rooms::get)?.takeIf { user.id in it.members }
            ?: return ws.error(null, "room_not_found")
        val upTo = (o["upToSeq"] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull
            ?: return ws.error(null, "invalid_request")
        val from = room.read[user.id] ?: 0L
        val to = minOf(upTo, room.messages.size.toLong())
        if (to <= from) return
        room.read[user.id] = to
        send(room.members) {
            buildJsonObject {
                put("type", "read"); put("roomId", room.id); put("readerId", user.id)
                put("fromSeq", from + 1); put("upToSeq", to)
            }
        }
    }

    private fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.content

    private fun WebSocket.error(clientMsgId: String?, code: String) {
        val frame = buildJsonObject {
            put("type", "error")
            clientMsgId?.let { put("clientMsgId", it) }
            put("error", code)
        }
        send(frame.toString())
    }

    /** Server side of one chat socket of [user]. */
    private inner class Listener(private val user: User) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(store) {
                sockets.getOrPut(user.id) { LinkedHashSet() } += webSocket
                webSocket.send("""{"type":"hello"}""")
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) =
            synchronized(store) { if (user.id !in losing) onFrame(user, webSocket, text) }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            drop(webSocket)
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = drop(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = drop(webSocket)

        private fun drop(ws: WebSocket) {
            synchronized(store) { sockets[user.id]?.remove(ws) }
        }
    }
}
