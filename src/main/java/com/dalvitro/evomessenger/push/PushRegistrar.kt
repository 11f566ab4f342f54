package com.dalvitro.evomessenger.push

import com.dalvitro.evomessenger.store.KeyValueStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Owns the device push-token lifecycle for one account. [onSignedIn] re-reads the token and
 * (re)registers on every sign-in. Token reads, persistence and the best-effort server calls
 * are mutex-serialised.
 */
class PushRegistrar(
    private val api: DeviceApi,
    private val provider: PushTokenProvider,
    private val store: KeyValueStore,
    private val appVersion: String?,
    private val deleteTimeoutMs: Long = DELETE_TIMEOUT_MS,
) {
    private val mutex = Mutex()

    /** Provider readiness, re-evaluated per call (not latched at construction). */
    val available: Boolean get() = provider.available

    /**
     * On sign-in: fetch the current token and (re)register it. When the provider is unavailable
     * or yields no valid token, nothing happens.
     */
    suspend fun onSignedIn() {
        if (!provider.available) return
        mutex.withLock {
            // A return here leaves onSignedIn from inside withLock, and the lock is still
            // released; a missing or invalid token skips both storing and registering.
            val token = provider.token()?.takeIf { DeviceRules.tokenValid(it) } ?: return
            remember(token)
            registerQuietly(token)
        }
    }

    /** On `onNewToken(token)`: remember the rotated token and re-register it. */
    suspend fun onNewToken(token: String) {
        if (!DeviceRules.tokenValid(token)) return
        mutex.withLock {
            remember(token)
            registerQuietly(token)
        }
    }

    /**
     * On logout: best-effort unregister of the remembered token, bounded by a timeout and with
     * failures swallowed, then forget the remembered token and delete the provider's registration.
     */
    suspend fun onLogout() {
        mutex.withLock {
            val token = store.get(KEY)
            if (token != null && DeviceRules.tokenValid(token)) {
                try {
                    // A timeout makes withTimeoutOrNull return null instead of throwing, so a slow
                    // unregister waits at most deleteTimeoutMs (3,000 ms by default) before
                    // forgetting continues.
                    withTimeoutOrNull(deleteTimeoutMs) { api.unregister(token) }
                } catch (cancelled: CancellationException) {
                    // Cancellation is rethrown so the catch-all below does not swallow it and stop
                    // the coroutine from cancelling.
                    throw cancelled
                } catch (failed: Exception) {
                    // best-effort: the token is forgotten locally below regardless
                }
            }
            // Runs whether unregister succeeded, failed, timed out or was skipped.
            forget()
        }
    }

    /**
     * On session end: forget the remembered token and delete the provider's registration
     * without any server call.
     */
    suspend fun onSessionEnded() {
        mutex.withLock { forget() }
    }

    private suspend fun registerQuietly(token: String) {
        try {
            api.register(token, appVersion)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failed: Exception) {
            // best-effort: registration failures are ignored
        }
    }

    private fun remember(token: String) {
        try {
            // Stored before registering, so a later logout can still unregister it even if
            // registration failed.
            store.put(mapOf(KEY to token))
        } catch (failed: Exception) {
            // best-effort: storage failure must not stop the registration
        }
    }

    private fun forget() {
        try {
            store.remove(setOf(KEY))
        } catch (failed: Exception) {
            // best-effort: the provider registration is still deleted
        }
        // Outside the try, so a failure here reaches the caller, unlike a storage failure.
        provider.delete()
    }

    companion object {
        const val KEY = "push.deviceToken"
        const val DELETE_TIMEOUT_MS = 3_000L
    }
}
