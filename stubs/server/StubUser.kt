// Stand-in for the app's chat server (not the real service): a scripted second user for it (HTTP + WebSocket).
package com.dalvitro.stubs.server

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/** Another person acting against the stand-in server at [baseUrl]: REST calls with their token, and a chat socket. */
class StubUser private constructor(val baseUrl: String, tokens: Tokens) {
    /** Current tokens; replaced by [refresh]. */
    var tokens: Tokens = tokens
        private set

    val userId: String get() = tokens.userId

    /** An HTTP reply; [location] is the `Location` header, if any. */
    class Reply(val status: Int, val bytes: ByteArray, val location: String? = null) {
        val body: String get() = bytes.decodeToString()

        fun json(): JsonElement = stubJson.parseToJsonElement(body)

        override fun toString() = "$status $body"
    }

    /** Calls `method path` with the bearer token and an optional JSON body or raw [bytes]. */
    fun call(method: String, path: String, json: String? = null, bytes: ByteArray? = null): Reply {
        val body = bytes?.toRequestBody() ?: json?.toRequestBody(JSON)
            ?: if (method in setOf("POST", "PUT", "PATCH")) ByteArray(0).toRequestBody() else null
        val auth = "Bearer ${tokens.accessToken}"
        return exec(Request.Builder().url(baseUrl + path).method(method, body).header("Authorization", auth))
    }

    /** Rotates the tokens with `POST /api/auth/refresh` (they change only on 200). */
    fun refresh(): Reply {
        val r = post(baseUrl, "/api/auth/refresh", """{"refreshToken":"${tokens.refreshToken}","client":"mobile"}""")
        if (r.status == 200) tokens = stubJson.decodeFromString(Tokens.serializer(), r.body)
        return r
    }

    private val lock = ReentrantLock()
    private val arrived = lock.newCondition()
    private val inbox = ArrayList<JsonObject>()
    private val all = ArrayList<JsonObject>()
    private var socket: WebSocket? = null

    /** Close code of the last socket once it closed (-1 on failure without a response), else null. */
    @Volatile var closeCode: Int? = null
        private set

    /** Every frame received so far, in order. */
    val received: List<JsonObject> get() = lock.withLock { all.toList() }

    /** Gets a ticket, opens the chat socket and waits for `hello`. */
    fun connect(timeoutMs: Long = 5000): StubUser {
        val r = call("POST", "/api/ws/ticket")
        check(r.status == 200) { "ticket: $r" }
        val ticket = (r.json() as JsonObject)["ticket"]!!.jsonPrimitive.content
        val url = baseUrl.replaceFirst("http", "ws") + "/ws/chat?ticket=" + ticket
        closeCode = null
        socket = HTTP.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                val o = runCatching { stubJson.parseToJsonElement(text) as JsonObject }.getOrNull() ?: return
                lock.withLock { inbox += o; all += o; arrived.signalAll() }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                closeCode = code
                webSocket.close(1000, null)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (closeCode == null) closeCode = response?.code ?: -1
            }
        })
        awaitFrame("hello", timeoutMs)
        return this
    }

    /** Sends a raw text frame. */
    fun send(frame: String): Boolean = socket?.send(frame) ?: false

    /** Sends a `message` frame; returns its clientMsgId. */
    fun sendMessage(roomId: String, text: String, clientMsgId: String = UUID.randomUUID().toString()): String {
        send(
            buildJsonObject {
                put("type", "message"); put("roomId", roomId); put("clientMsgId", clientMsgId); put("text", text)
            }.toString(),
        )
        return clientMsgId
    }

    /** Sends a `read` frame. */
    fun markRead(roomId: String, upToSeq: Long): Boolean =
        send(buildJsonObject { put("type", "read"); put("roomId", roomId); put("upToSeq", upToSeq) }.toString())

    /** Takes the first frame not taken yet of [type] (any when null) that matches, waiting up to [timeoutMs]. */
    fun awaitFrame(
        type: String? = null,
        timeoutMs: Long = 5000,
        match: (JsonObject) -> Boolean = { true },
    ): JsonObject {
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs)
        lock.withLock {
            while (true) {
                val i = inbox.indexOfFirst { (type == null || it.type == type) && match(it) }
                if (i >= 0) return inbox.removeAt(i)
                val left = deadline - System.nanoTime()
                if (left <= 0) throw AssertionError("no '$type' frame within $timeoutMs ms; not taken: $inbox")
                arrived.awaitNanos(left)
            }
        }
    }

    private val JsonObject.type get() = (this["type"] as? JsonPrimitive)?.content

    /** Closes the chat socket with [code]. */
    fun disconnect(code: Int = 1000) {
        socket?.close(code, null)
        socket = null
    }

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
        private val HTTP = OkHttpClient.Builder().followRedirects(false).build()
        private const val CALLBACK = "evomessenger://auth/callback?"

        /** A user signed in through [server]'s `tokenFor`. */
        fun of(server: StubServer, userId: String): StubUser = StubUser(server.url, server.tokenFor(userId))

        /**
         * Signs in like the app: PKCE challenge → `GET /api/auth/authorize` (302 with a handoff)
         * → `POST /api/auth/mobile/exchange`. [userId] picks a seed user; [signup] creates a new one.
         */
        fun signIn(baseUrl: String, realm: String, userId: String? = null, signup: Boolean = false): StubUser {
            val verifier = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(ByteArray(32).also(SecureRandom()::nextBytes))
            val url = "$baseUrl/api/auth/authorize".toHttpUrl().newBuilder()
                .addQueryParameter("realm", realm).addQueryParameter("client", "mobile")
                .addQueryParameter("appChallenge", pkceChallenge(verifier))
                .apply { if (signup) addQueryParameter("signup", "1"); userId?.let { addQueryParameter("user", it) } }
            val r = exec(Request.Builder().url(url.build()))
            val handoff = r.location?.takeIf { r.status == 302 && it.startsWith(CALLBACK) }?.substringAfter("handoff=")
                ?.substringBefore('&') ?: error("authorize: $r")
            val ex = post(baseUrl, "/api/auth/mobile/exchange", """{"handoff":"$handoff","appVerifier":"$verifier"}""")
            check(ex.status == 200) { "exchange: $ex" }
            return StubUser(baseUrl, stubJson.decodeFromString(Tokens.serializer(), ex.body))
        }

        private fun post(baseUrl: String, path: String, json: String) =
            exec(Request.Builder().url(baseUrl + path).post(json.toRequestBody(JSON)))

        private fun exec(req: Request.Builder): Reply = HTTP.newCall(req.build()).execute().use {
            Reply(it.code, it.body?.bytes() ?: ByteArray(0), it.header("Location"))
        }
    }
}
