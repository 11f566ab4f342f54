package com.dalvitro.evomessenger.auth

import com.dalvitro.evomessenger.Limits
import com.dalvitro.evomessenger.net.Http
import com.dalvitro.evomessenger.net.HttpRequest
import com.dalvitro.evomessenger.net.HttpResponse
import com.dalvitro.evomessenger.store.StoredSession
import com.dalvitro.evomessenger.store.TokenStore
import java.io.IOException
import java.io.OutputStream
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Holds the signed-in session: restore on launch with a silent refresh when
 * the access token is near expiry; proactive refresh; one transparent rotation
 * + replay on 401; single-flight refresh; 5xx/network one-shot retry; the
 * session is cleared on a 400/401 from the refresh endpoint.
 *
 * Returned [HttpResponse]s never carry a 401 (consumed by the rotation path);
 * a second consecutive 401 surfaces as [SignedOut].
 */
class SessionManager(
    private val http: Http,
    private val store: TokenStore,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    private var current: StoredSession? = null
    private var loaded = false
    private val mutex = Mutex()
    /** Emits after each successful token refresh. Conflated (one value queued at most). */
    private val _refreshed = MutableSharedFlow<Unit>(replay = 0, extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val refreshed: SharedFlow<Unit> = _refreshed
    /** True while a session exists. */
    private val _signedIn = MutableStateFlow(false)
    val signedIn: StateFlow<Boolean> = _signedIn
    /** Current server realm (or null). */
    private val _realm = MutableStateFlow<String?>(null)
    val realm: StateFlow<String?> = _realm

    val userId: String? get() = current?.userId

    private fun ensureLoaded() {
        if (!loaded) {
            // Set before loading, so the store is read at most once per instance, even if load
            // throws.
            loaded = true
            val stored = store.load()
            current = stored
            _realm.value = stored?.realm
            _signedIn.value = stored != null
        }
    }

    /**
     * Launch flow: load stored state; if the access token is past the
     * stable window, silently refresh. Returns true iff a session survives.
     */
    suspend fun restore(): Boolean {
        ensureLoaded()
        val s = current ?: return false
        // For example, with expiry at 100_000 ms, any time up to 69_999 returns without network,
        // and from 70_000 a refresh runs.
        if (now() < s.accessExpiresAtMs - Limits.REFRESH_SKEW_MS) return true
        return try {
            refresh(false)
            true
        } catch (_: SignedOut) {
            false
        }
    }

    /** Forced refresh of the current session. Returns false when signed out. */
    suspend fun refreshNow(): Boolean {
        ensureLoaded()
        if (current == null) return false
        return try {
            refresh(true)
            true
        } catch (_: SignedOut) {
            false
        }
    }

    /** Adopt a login token bundle. Returns false (nothing stored,
     *  session cleared) when the bundle is missing refresh/user/expiry. */
    fun adopt(res: TokenResponse): Boolean {
        val refresh = res.refreshToken
        val userId = res.userId
        val expiresAt = parseTime(res.accessExpiresAt)
        if (refresh.isNullOrEmpty() || userId.isNullOrEmpty() || expiresAt == null) {
            clear()
            return false
        }
        val stored = StoredSession(res.accessToken, expiresAt, refresh, userId, res.realm)
        // Marked loaded first so a later ensureLoaded never swaps this bundle for older stored
        // state.
        loaded = true
        if (!store.save(stored)) {
            // Don't hold a session that could not be persisted: drop back to
            // logged out instead.
            clear()
            return false
        }
        current = stored
        _realm.value = stored.realm
        _signedIn.value = true
        return true
    }

    /** Authorized request with bearer + safe replay + optional body bytes. */
    suspend fun request(
        method: String,
        path: String,
        body: String? = null,
        binary: Boolean = false,
        once: Boolean = false,
        bodyBytes: ByteArray? = null,
    ): HttpResponse = authed { send(method, path, body, binary, once, bodyBytes) }

    /** Streaming authed GET for attachment download. */
    suspend fun download(path: String, maxBytes: Long, sink: () -> OutputStream): HttpResponse =
        authed {
            // Read inside the attempt so the replay after rotation sends the new token.
            val token = current?.accessToken ?: throw SignedOut()
            http.download(
                HttpRequest("GET", path, mapOf("Authorization" to "Bearer $token")),
                maxBytes, sink,
            )
        }

    /**
     * Authorized dispatch. One transparent rotation on 401 + a single
     * replay; second consecutive 401 → [SignedOut]. [attempt] is the raw call.
     */
    private suspend fun authed(attempt: suspend () -> HttpResponse): HttpResponse {
        ensureLoaded()
        val s = current ?: throw SignedOut()
        if (now() >= s.accessExpiresAtMs - Limits.REFRESH_SKEW_MS) refresh(false)

        val first = attempt()
        if (first.status != 401) return first

        // Forced, since the server rejected a token that the local clock still treats as valid.
        refresh(true)
        val second = attempt()
        // Reached only when the rotated token is rejected too. A failed refresh throws before this
        // point.
        if (second.status == 401) {
            clear()
            throw SignedOut()
        }
        return second
    }

    private suspend fun send(
        method: String,
        path: String,
        body: String?,
        binary: Boolean,
        once: Boolean,
        bodyBytes: ByteArray?,
    ): HttpResponse {
        // The token is read on every attempt, so the replay after a 401 carries the rotated token,
        // not the rejected one.
        val token = current?.accessToken ?: throw SignedOut()
        val req = HttpRequest(
            method, path, mapOf("Authorization" to "Bearer $token"),
            body, binary, bodyBytes,
        )
        return if (once) callOnce(req) else callWithOneRetry(req)
    }

    // A single attempt: a 5xx is returned as it is, and only a transport failure maps to
    // Unreachable.
    private suspend fun callOnce(req: HttpRequest): HttpResponse = try {
        http.call(req)
    } catch (_: IOException) {
        throw Unreachable()
    }

    /** Up to 2 total attempts; retries 5xx/IO once, then gives up with [Unreachable]. */
    private suspend fun callWithOneRetry(req: HttpRequest): HttpResponse {
        var attempts = 0
        while (true) {
            if (attempts >= 2) throw Unreachable()
            try {
                val res = http.call(req)
                // A 4xx or other status below 500 is returned at once. For example, a 503 followed
                // by an IOException throws Unreachable after the second try.
                if (res.status < 500) return res
            } catch (_: IOException) {
            }
            attempts += 1
        }
    }

    /**
     * Single-flight refresh. Unforced skips inside the stable window;
     * forced runs once. Concurrent callers serialize on the mutex and share the
     * result (a caller that finds the session already replaced skips).
     */
    private suspend fun refresh(force: Boolean) {
        // Captured before waiting on the lock. If another caller replaces the session meanwhile,
        // the identity check below skips a second refresh and the caller uses that caller's
        // result.
        val before = current
        mutex.withLock {
            val cur = current ?: throw SignedOut()
            if (cur !== before) return  // another caller already refreshed
            // Unforced callers that find a still-fresh token return without a network call.
            if (!force && now() < cur.accessExpiresAtMs - Limits.REFRESH_SKEW_MS) return
            doRefresh(cur)
        }
    }

    private suspend fun doRefresh(cur: StoredSession) {
        val body = wireJson.encodeToString(
            MobileRefreshBody.serializer(),
            MobileRefreshBody(cur.refreshToken, "mobile"),
        )
        val req = HttpRequest(
            "POST", "/api/auth/refresh",
            mapOf("Content-Type" to "application/json"), body,
        )
        val res = callWithOneRetry(req)
        // Only these statuses end the session. Any other non-200 status keeps it and throws
        // Unreachable, so a later call can try again.
        if (res.status == 401 || res.status == 400) {
            clear()
            throw SignedOut()
        }
        if (res.status != 200) throw Unreachable()

        val parsed: TokenResponse = try {
            wireJson.decodeFromString(TokenResponse.serializer(), res.body)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            throw Unreachable()
        }
        val expiresAt = parseTime(parsed.accessExpiresAt)
        val newRefresh = parsed.refreshToken
        if (parsed.accessToken.isEmpty() || expiresAt == null || newRefresh.isNullOrEmpty()) {
            throw Unreachable()
        }
        // Fall back to the prior user id and realm when the response omits them.
        val next = StoredSession(
            parsed.accessToken,
            expiresAt,
            newRefresh,
            parsed.userId ?: cur.userId,
            parsed.realm ?: cur.realm,
        )
        // The in-memory session and flows change before the new session is persisted.
        current = next
        _signedIn.value = true
        store.save(next)
        // Conflated emit never blocks the refresh coroutine.
        _refreshed.tryEmit(Unit)
    }

    private fun clear() {
        current = null
        _realm.value = null
        store.clear()
        _signedIn.value = false
    }

    /** Best-effort POST /api/auth/logout, then wipe locally — even if the call fails. */
    suspend fun logout() {
        ensureLoaded()
        // Read before clear() wipes it. With no session, no logout call is made.
        val token = current?.accessToken
        try {
            if (token != null) {
                try {
                    http.call(HttpRequest("POST", "/api/auth/logout", mapOf("Authorization" to "Bearer $token")))
                } catch (_: IOException) {
                }
            }
        } finally {
            // Also runs on a non-IO failure or on cancellation, so local state is always wiped.
            clear()
        }
    }

    private fun parseTime(iso: String?): Long? =
        try {
            // A null input gives null, and an unparseable string also gives null, which callers
            // treat as a missing expiry.
            iso?.let { Instant.parse(it).toEpochMilli() }
        } catch (_: Exception) {
            null
        }
}
