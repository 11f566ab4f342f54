// Stand-in for the app's chat server (not the real service): HTTP routing, sign-in, profiles, reports, devices.
package com.dalvitro.stubs.server

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.put
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.security.MessageDigest
import java.util.Base64

/** Routes every HTTP request (and the WebSocket upgrade) to its handler, under the [store] lock. */
internal class Api(private val store: Store, private val hub: Hub) : Dispatcher() {
    override fun dispatch(request: RecordedRequest): MockResponse = try {
        val url = request.requestUrl ?: fail(400, "invalid_request")
        synchronized(store) { Exchange(store, hub, request, url).route() }
    } catch (e: ApiError) {
        json(buildJsonObject { put("error", e.code) }, e.status)
    } catch (e: Exception) {
        json(buildJsonObject { put("error", "internal_error") }, 500)
    }
}

/** A request that fails with HTTP [status] and the body `{"error":code}`. */
internal class ApiError(val status: Int, val code: String) : RuntimeException(code)

/** Throws an [ApiError]. */
internal fun fail(status: Int, code: String): Nothing = throw ApiError(status, code)

internal fun json(body: JsonElement, status: Int = 200): MockResponse = MockResponse().setResponseCode(status)
    .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

internal inline fun <reified T> ok(v: T): MockResponse = json(stubJson.encodeToJsonElement(v))

internal fun noContent(): MockResponse = MockResponse().setResponseCode(204)

internal fun bytes(b: ByteArray, contentType: String): MockResponse =
    MockResponse().setHeader("Content-Type", contentType).setBody(Buffer().write(b))

/** Content type of an image by its magic bytes, or null when not PNG, JPEG or WEBP. */
internal fun imageType(b: ByteArray): String? {
    fun at(i: Int, s: String) = b.size >= i + s.length && s.indices.all { b[i + it] == s[it].code.toByte() }
    return when {
        b.size >= 8 && b[0] == 0x89.toByte() && at(1, "PNG\r\n\u001a\n") -> "image/png"
        b.size >= 3 && b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte() && b[2] == 0xFF.toByte() -> "image/jpeg"
        at(0, "RIFF") && at(8, "WEBP") -> "image/webp"
        else -> null
    }
}

/** base64url-nopad(SHA-256(ascii [verifier])): the PKCE challenge of a verifier. */
fun pkceChallenge(verifier: String): String = Base64.getUrlEncoder().withoutPadding()
    .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))

/** One request being handled: its parts, the state and, once authenticated, the caller ([me]). */
internal class Exchange(val store: Store, val hub: Hub, private val req: RecordedRequest, private val url: HttpUrl) {
    private val segs = url.pathSegments
    private lateinit var session: Session
    val me: User get() = session.user

    /** Wildcard values of the last matched route. */
    var args: List<String> = emptyList()
        private set

    val raw: ByteArray by lazy { req.body.readByteArray() }

    /** The body as a JSON object; anything else fails with 400 invalid_request. Content-Type is not needed. */
    val body: JsonObject by lazy {
        runCatching { stubJson.parseToJsonElement(raw.decodeToString()) as JsonObject }.getOrNull()
            ?: fail(400, "invalid_request")
    }

    /** True when the request is `METHOD /path`, `*` matching one decoded segment; fills [args]. */
    fun on(route: String): Boolean {
        val (m, p) = route.split(' ')
        val parts = p.trim('/').split('/')
        if (m != req.method || parts.size != segs.size) return false
        if (parts.indices.any { parts[it] != "*" && parts[it] != segs[it] }) return false
        args = parts.indices.filter { parts[it] == "*" }.map { segs[it] }
        return true
    }

    fun query(name: String): String? = url.queryParameter(name)

    /** A string field of [body], or null when absent; a non-string value fails. */
    fun opt(name: String): String? = when (val v = body[name]) {
        null, JsonNull -> null
        is JsonPrimitive -> v.takeIf { it.isString }?.content ?: fail(400, "invalid_request")
        else -> fail(400, "invalid_request")
    }

    fun str(name: String): String = opt(name) ?: fail(400, "invalid_request")

    fun strings(name: String): List<String> = (body[name] as? JsonArray ?: fail(400, "invalid_request"))
        .map { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content ?: fail(400, "invalid_request") }

    /** Dispatches to the handler of this request; all but the sign-in calls need a valid bearer token. */
    fun route(): MockResponse {
        when {
            on("GET /api/realms") -> return ok(store.realms.map { RealmOut(it.realm, it.displayName) })
            on("GET /api/auth/authorize") -> return authorize()
            on("POST /api/auth/mobile/exchange") -> return exchange()
            on("POST /api/auth/refresh") -> return refresh()
            on("GET /ws/chat") -> return hub.upgrade(query("ticket"))
            segs.firstOrNull() != "api" -> fail(404, "not_found")
        }
        val token = req.getHeader("Authorization")?.takeIf { it.startsWith("Bearer ") }?.substring(7)
        session = token?.let(store::sessionOf) ?: fail(401, "unauthenticated")
        return when {
            on("POST /api/auth/logout") -> noContent().also { store.endSession(session); store.logouts += me.id }
            on("POST /api/ws/ticket") -> json(buildJsonObject { put("ticket", hub.newTicket(session)) })
            on("GET /api/me/profile") -> ok(myProfile())
            on("PUT /api/me/profile/avatar") -> putAvatar()
            on("DELETE /api/me/profile/avatar") -> noContent().also { me.avatar = null }
            on("GET /api/users/*/profile") -> userProfile(args[0])
            on("GET /api/users/*/avatar") -> store.visible(me, args[0])?.avatar
                ?.let { bytes(it, imageType(it) ?: "application/octet-stream") } ?: fail(404, "not_found")
            on("POST /api/me/agent/bug-draft") -> draft()
            on("POST /api/me/reports") -> report()
            on("PUT /api/me/devices") -> putDevice()
            on("DELETE /api/me/devices") -> noContent().also { store.devices[me.id]?.remove(str("token")) }
            else -> roomRoute() ?: socialRoute() ?: fail(404, "not_found")
        }
    }

    private fun authorize(): MockResponse {
        val realm = store.realms.firstOrNull { it.realm == query("realm") } ?: fail(400, "unknown_realm")
        val challenge = query("appChallenge")?.takeIf { CHALLENGE.matches(it) } ?: fail(400, "invalid_request")
        if (query("client") != "mobile") fail(400, "invalid_request")
        val user = if (query("signup") == "1") {
            val n = store.users.size + 1
            User(store.newId("u"), realm.realm, "새 사용자 $n", "", null, "user$n", null)
                .also { store.users[it.id] = it }
        } else {
            store.users[query("user") ?: realm.defaultUser]?.takeIf { it.realm == realm.realm }
                ?: fail(400, "user_not_found")
        }
        val handoff = store.token()
        store.handoffs[handoff] = Expiring(user to challenge, store.now().plusSeconds(120))
        return MockResponse().setResponseCode(302)
            .setHeader("Location", "evomessenger://auth/callback?handoff=$handoff")
    }

    /** Handoffs are one-shot: a wrong verifier uses one up too. */
    private fun exchange(): MockResponse {
        val verifier = str("appVerifier")
        val h = store.handoffs.remove(str("handoff")) ?: fail(401, "unauthenticated")
        if (!store.now().isBefore(h.expiry) || pkceChallenge(verifier) != h.value.second) fail(401, "unauthenticated")
        return ok(store.openSession(h.value.first))
    }

    private fun refresh(): MockResponse {
        val token = str("refreshToken")
        val s = store.sessions.values.firstOrNull { it.refreshToken == token } ?: fail(401, "unauthenticated")
        s.refreshToken = store.token(32)
        return ok(store.issue(s))
    }

    private fun myProfile() =
        MyProfile(me.id, me.displayName, me.statusMessage, me.avatar != null, store.version(me), me.loginId, me.email)

    private fun userProfile(id: String): MockResponse {
        val u = store.visible(me, id) ?: fail(404, "user_not_found")
        val p = store.peer(me.id, u)
        return ok(UserProfile(u.id, p.displayName, u.statusMessage, p.hasAvatar, p.avatarVersion, p.original))
    }

    private fun putAvatar(): MockResponse {
        if (raw.size > 2 * 1024 * 1024) fail(413, "file_too_large")
        imageType(raw) ?: fail(415, "file_type_blocked")
        me.avatar = raw
        me.avatarVersion++
        return ok(myProfile())
    }

    /** Drafts a report: title = first line, body = the rest (or the whole note); e-mails and phones masked. */
    private fun draft(): MockResponse {
        val kind = str("kind").takeIf { it in KINDS } ?: fail(400, "invalid_request")
        val note = str("note").takeIf { it.isNotBlank() && it.length <= 2000 } ?: fail(400, "invalid_request")
        val client = body["client"] as? JsonObject
        fun clientStr(k: String) = (client?.get(k) as? JsonPrimitive)?.takeIf { it.isString }?.content
        var redactions = 0
        val mailless = EMAIL.replace(note) { redactions++; "[이메일]" }
        val clean = PHONE.replace(mailless) { redactions++; "[전화번호]" }
        val title = clean.substringBefore('\n').trim().ifEmpty { "제목 없음" }
        val rest = clean.substringAfter('\n', "").trim().ifEmpty { clean.trim() }
        return ok(ReportDraft(kind, title, rest, clientStr("version"), clientStr("os"), redactions))
    }

    private fun report(): MockResponse {
        val kind = str("kind").takeIf { it in KINDS } ?: fail(400, "invalid_request")
        val title = str("title").takeIf { it.isNotBlank() } ?: fail(400, "invalid_request")
        val text = str("body").takeIf { it.isNotBlank() } ?: fail(400, "invalid_request")
        store.reports += Report(me.id, kind, title, text, store.now().toString())
        return json(JsonObject(emptyMap()))
    }

    /** Registers a push token for the caller; a token moves away from any other user. */
    private fun putDevice(): MockResponse {
        val platform = str("platform").takeIf { it.isNotBlank() } ?: fail(400, "invalid_request")
        val token = str("token").takeIf { it.length in 1..4096 && it.none(Char::isWhitespace) }
            ?: fail(400, "invalid_request")
        store.devices.values.forEach { it.remove(token) }
        val device = Device(platform, token, opt("appVersion"), store.now().toString())
        store.devices.getOrPut(me.id) { LinkedHashMap() }[token] = device
        return noContent()
    }

    private companion object {
        val KINDS = setOf("bug", "improvement")
        val CHALLENGE = Regex("[A-Za-z0-9_-]{43}")
        val EMAIL = Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")
        val PHONE = Regex(
            "(?<![\\w+])(?:\\+\\d{1,3}[ -]?\\d{1,4}[ -]?\\d{3,4}[ -]?\\d{4}|0\\d{1,2}[ -]?\\d{3,4}[ -]?\\d{4})(?!\\w)",
        )
    }
}
