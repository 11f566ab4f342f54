package com.dalvitro.evomessenger.auth

import com.dalvitro.evomessenger.Api
import com.dalvitro.evomessenger.net.Http
import com.dalvitro.evomessenger.net.HttpRequest
import com.dalvitro.evomessenger.store.TokenStore

import java.io.IOException
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException

/**
 * Drives the login lifecycle: session restore, realm loading, the browser round trip
 * with a PKCE verifier and the deep-link handoff exchange, plus automatic and manual
 * retries while the server is unreachable. Browser opening, waiting and verifier
 * creation are injected so the flow can be tested with fakes.
 */
class LoginFlow(
    private val session: SessionManager,
    private val http: Http,
    private val store: TokenStore,
    private val serverBaseUrl: String,
    private val openBrowser: (String) -> Boolean,
    private val scope: CoroutineScope,
    private val startingTimeoutMs: Long,
    private val newVerifier: () -> String = { AppPkce.newVerifier() },
    private val wait: suspend (Long) -> Unit = { delay(it) },
) {

    private val _state = MutableStateFlow(LoginState.SESSION_CHECK)
    val state: StateFlow<LoginState> = _state
    private val _realms = MutableStateFlow<List<Realm>>(emptyList())
    val realms: StateFlow<List<Realm>> = _realms

    private var timeoutJob: Job? = null
    private var autoJob: Job? = null
    private var autoAttempt = 0
    private var loading = false
    // True ONLY when startup failed inside session restore, so a retry re-runs
    // restore instead of jumping into realm loading. A realm-fetch failure leaves
    // this false and retries the realm request directly.
    private var sessionPending = false

    /**
     * Set when a signup's browser return timed out and the flow fell back to the
     * realm choice, so the UI can ask the user to log in instead of showing a login
     * error. Cleared when a new login starts.
     */
    private val _afterSignup = MutableStateFlow(false)
    val afterSignup: StateFlow<Boolean> = _afterSignup

    /** Session restore first; only without a restored session do we ask the backend for realms. */
    suspend fun init() {
        initInternal()
        afterAttempt()
    }

    /** A failed attempt that lands in [LoginState.SERVER_UNREACHABLE] arms the next
     *  auto-retry (no-op in any other state). See [scheduleAutoRetry]. */
    private fun afterAttempt() {
        if (_state.value == LoginState.SERVER_UNREACHABLE) scheduleAutoRetry()
    }

    private suspend fun initInternal() {
        _state.value = LoginState.SESSION_CHECK
        // Reset on every run so a restore that succeeds this time stops later retries from
        // re-running it.
        sessionPending = false
        val restored =
            try {
                session.restore()
            } catch (e: Unreachable) {
                sessionPending = true
                // Cleared so the stale list from an earlier load is not kept while the server is
                // unreachable.
                _realms.value = emptyList()
                _state.value = LoginState.SERVER_UNREACHABLE
                return
            }
        if (restored) {
            _state.value = LoginState.AUTHENTICATED
        } else {
            loadRealms()
        }
    }

    /** Fetches the realm list; an empty server URL counts as no realms, and the response or
     *  transport failure is classified by [RealmsClassifier]. */
    private suspend fun fetchRealms(): RealmsResult {
        // An empty base URL is treated as an answer with no realms, never as a failure, so it
        // reaches NO_REALM without a network call or a retry chain.
        if (serverBaseUrl.isEmpty()) return RealmsResult.Empty
        return try {
            val res = http.call(HttpRequest(method = "GET", path = "/api/realms"))
            RealmsClassifier.fromResponse(res.status, res.body)
        } catch (e: IOException) {
            RealmsClassifier.fromException(e)
        }
    }

    /**
     * Maps the classified realm fetch onto the login state: realms go to
     * [LoginState.CHOICE], an empty list to [LoginState.NO_REALM], and a failure to
     * the retryable [LoginState.SERVER_UNREACHABLE].
     */
    private suspend fun loadRealms() {
        when (val result = fetchRealms()) {
            is RealmsResult.Loaded -> {
                _realms.value = result.realms
                autoAttempt = 0 // fresh chain for the next failure
                _state.value = LoginState.CHOICE
            }
            RealmsResult.Empty -> {
                _realms.value = emptyList()
                autoAttempt = 0 // [] is a modeled answer, not a failure to back off from
                _state.value = LoginState.NO_REALM
            }
            is RealmsResult.Failed -> {
                _realms.value = emptyList()
                _state.value = LoginState.SERVER_UNREACHABLE
            }
        }
    }

    // --- server-unreachable resilience ------------------------------------------------
    // Automatic retries on the delays from [RetryBackoff] until it runs out, then manual only.
    // The automatic and manual triggers below share [reload].

    /** Arm the next one-shot retry for the current unreachable state, if [RetryBackoff] still
     *  gives a delay. Called from every path that lands on `SERVER_UNREACHABLE`, so a failed
     *  retry keeps chaining until the backoff is exhausted. */
    private fun scheduleAutoRetry() {
        autoJob?.cancel()
        val delayMs = RetryBackoff.delayMs(autoAttempt) ?: return // exhausted -> manual only
        autoJob = scope.launch {
            wait(delayMs)
            // Cleared before reloading so the re-arm inside afterAttempt, or a cancelAutoRetry
            // call, never cancels this running coroutine. An in-flight automatic reload therefore
            // always runs to completion.
            autoJob = null
            // Incremented before the reload so that, if it fails, the re-arm in afterAttempt asks
            // RetryBackoff for the next slot: the first failure waits delayMs(0), the second
            // delayMs(1), and so on until it returns null.
            autoAttempt++ // consume this beat; the outcome below re-arms the next or stops
            reload()
            afterAttempt()
        }
    }

    /** Manual retry. Fires only from `SERVER_UNREACHABLE` and not while a reload is running;
     *  otherwise a no-op. */
    suspend fun reconnect() {
        if (loading || _state.value != LoginState.SERVER_UNREACHABLE) return
        autoJob?.cancel() // a manual reload supersedes a queued automatic one
        autoJob = null
        // Starting again at slot 0 gives the chain its full backoff sequence if this manual
        // attempt fails.
        autoAttempt = 0 // a deliberate user retry re-arms a fresh autonomous chain
        reload()
        afterAttempt() // may re-arm (re-starting the budget) if it failed again
    }

    // The single-flight repeat behind both the automatic and manual beats. Runs only from
    // `SERVER_UNREACHABLE` and not while another reload is in flight; the flag is cleared in
    // `finally`, so it always resets even if a step throws.
    private suspend fun reload() {
        // The automatic beat reaches here without reconnect's guard, so this check is what stops a
        // second reload from overlapping, or a reload from running after the state has already
        // moved on.
        if (loading || _state.value != LoginState.SERVER_UNREACHABLE) return
        loading = true
        try {
            // Repeat the step that failed: session restore if it never completed, otherwise
            // the realm request. A failure re-lands in `SERVER_UNREACHABLE`.
            if (sessionPending) initInternal() else {
                // Moving off SERVER_UNREACHABLE while the request runs also makes a concurrent
                // reconnect or reload return early through its state guard.
                _state.value = LoginState.SESSION_CHECK
                loadRealms()
            }
        } finally {
            loading = false
        }
    }

    /** Cancel a queued automatic retry. An in-flight reload is not interrupted. */
    fun cancelAutoRetry() {
        autoJob?.cancel()
        autoJob = null
    }

    /**
     * Starts a realm login (or signup when [signup] is true): record a fresh PKCE verifier,
     * then open the system browser to /authorize. Ignored while already in
     * [LoginState.STARTING]. If the browser return does not arrive within the timeout, the
     * verifier is dropped and the flow leaves `STARTING`.
     */
    fun start(realm: String, signup: Boolean = false) {
        if (_state.value == LoginState.STARTING) return // one browser at a time
        // A fresh start supersedes any previous recovery context.
        _afterSignup.value = false
        _state.value = LoginState.STARTING
        val verifier = newVerifier()
        // Persisted before the browser opens, because the callback can only be exchanged against a
        // stored verifier.
        if (!store.savePendingVerifier(verifier)) {
            _state.value = LoginState.ERROR_RETURN // no verifier persisted -> callback can't exchange
            return
        }
        val signupQuery = if (signup) "&signup=1" else ""
        val url =
            "$serverBaseUrl/api/auth/authorize?realm=${enc(realm)}&client=mobile" +
                "&appChallenge=${AppPkce.challengeOf(verifier)}$signupQuery"
        if (!openBrowser(url)) {
            store.clearPendingVerifier()
            _state.value = LoginState.ERROR_RETURN
            return
        }
        // Drops a timer from an earlier start so it cannot fire during this attempt.
        timeoutJob?.cancel()
        timeoutJob =
            scope.launch {
                delay(startingTimeoutMs)
                // Acts only if still STARTING; a handled callback or any other transition turns
                // this into a no-op.
                if (_state.value == LoginState.STARTING) {
                    // Dead return: the callback never fired. Drop the verifier so a later
                    // unrelated deep link can't be exchanged against it.
                    store.clearPendingVerifier()
                    if (signup) {
                        // A lost signup return goes back to the realm choice, flagged so the UI
                        // can ask the user to log in.
                        _afterSignup.value = true
                        _state.value = LoginState.CHOICE
                    } else {
                        // A failed LOGIN return stays a retryable error.
                        _state.value = LoginState.ERROR_RETURN
                    }
                }
            }
    }

    /**
     * Called for every `evomessenger://auth/callback?handoff=…` the app is handed.
     *  - no parseable handoff   → an unrelated link: ignore it without touching the
     *    pending verifier;
     *  - no pending verifier    → nothing to exchange against: ignore it.
     *
     * Otherwise the timeout is cancelled, the handoff is exchanged with the verifier at
     * POST /api/auth/mobile/exchange and a 200 response is adopted as the session.
     * Success ends in [LoginState.AUTHENTICATED], any failure in the retryable
     * [LoginState.ERROR_RETURN].
     */
    suspend fun onDeepLink(uri: String) {
        val handoff = parseHandoff(uri) ?: return // not ours -> ignore, verifier untouched
        // The verifier is read only after the link parsed as a callback, so an unrelated link
        // leaves it in place for the real return.
        val verifier = store.takePendingVerifier() ?: return
        timeoutJob?.cancel()
        // Re-entering STARTING shows the exchange as in progress even if the state had moved away
        // after the browser opened.
        if (_state.value != LoginState.STARTING) _state.value = LoginState.STARTING
        val body = wireJson.encodeToString(MobileExchangeBody.serializer(), MobileExchangeBody(handoff, verifier))
        val ok =
            try {
                val res =
                    http.call(
                        HttpRequest(
                            method = "POST",
                            path = "/api/auth/mobile/exchange",
                            headers = mapOf("Content-Type" to "application/json"),
                            body = body,
                        )
                    )
                // `&&` short-circuits, so a non-200 body is never decoded. Only transport and
                // decoding failures map to false below; any other exception propagates to the
                // caller.
                res.status == 200 &&
                    session.adopt(wireJson.decodeFromString(TokenResponse.serializer(), res.body))
            } catch (_: IOException) {
                false
            } catch (_: SerializationException) {
                false
            }
        _state.value = if (ok) LoginState.AUTHENTICATED else LoginState.ERROR_RETURN
    }

    /** Leave the error state back to the realm choice ("Retry" button). */
    fun retry() {
        if (_state.value == LoginState.ERROR_RETURN) {
            // The target depends on the last realm list: a non-empty list returns to CHOICE, an
            // empty one to NO_REALM.
            _state.value = if (_realms.value.isNotEmpty()) LoginState.CHOICE
                else LoginState.NO_REALM
        }
    }

    /**
     * After a session loss the flow did not initiate: reload the realms, then show the
     * retryable error unless the server turned out to be unreachable.
     */
    suspend fun sessionEnded() {
        loadRealms()
        afterAttempt()
        // Applied even when loadRealms reached CHOICE or NO_REALM, so the user sees the error
        // first. A later retry() then lands on the freshly loaded realm list.
        if (_state.value != LoginState.SERVER_UNREACHABLE) _state.value = LoginState.ERROR_RETURN
    }

    /** After a deliberate sign-out: reload the realm list. */
    suspend fun signedOut() {
        loadRealms()
        afterAttempt()
    }

    companion object {
        /**
         * URLEncoder form-encodes the value, so a space becomes '+' and '&' becomes "%26", and the
         * realm cannot break the query string.
         */
        fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

        /**
         * Extracts the `handoff` query param from the exact deep link
         * `evomessenger://auth/callback?handoff=…`. Strict scheme + host + path
         * so an unrelated scheme/host/path returns null and the caller ignores it
         * (and never touches the pending verifier).
         */
        fun parseHandoff(raw: String): String? {
            val uri =
                try {
                    URI(raw)
                } catch (_: Exception) {
                    return null
                }
            if (uri.scheme != Api.APP_RETURN_SCHEME || uri.host != Api.APP_RETURN_HOST || uri.path != Api.APP_RETURN_PATH) {
                return null
            }
            val query = uri.rawQuery ?: return null
            // The first `handoff` parameter decides; an empty value yields null.
            for (pair in query.split('&')) {
                val eq = pair.indexOf('=')
                // `eq > 0` skips pairs with no '=' and pairs with an empty key. Example:
                // "a=1&handoff=x%2By" yields "x+y"; URLDecoder also turns '+' into a space.
                if (eq > 0 && pair.substring(0, eq) == "handoff") {
                    return URLDecoder.decode(pair.substring(eq + 1), "UTF-8").takeIf { it.isNotEmpty() }
                }
            }
            return null
        }
    }
}
