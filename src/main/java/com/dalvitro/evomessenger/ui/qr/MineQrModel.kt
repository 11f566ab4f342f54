package com.dalvitro.evomessenger.ui.qr

import com.dalvitro.evomessenger.auth.SignedOut
import com.dalvitro.evomessenger.auth.Unreachable
import com.dalvitro.evomessenger.chat.QrApi
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * This device's own QR logic: fetches a short-lived token from [QrApi],
 * tracks its expiry and exposes the current phase as [state].
 *
 * Time is read through [now] so the countdown and expiry checks can be
 * driven without a real clock.
 */
class MineQrModel(
    private val api: QrApi,
    private val now: () -> Long = { System.currentTimeMillis() },
) {

    private val _state = MutableStateFlow(MineQrState())

    /** Set while a load is in flight, so overlapping calls return early. */
    @Volatile
    private var loading: Boolean = false

    val state: StateFlow<MineQrState>
        get() = _state

    /**
     * Mints a token and publishes it as READY, or EXPIRED when it is already
     * past its expiry. Does nothing while another load is running.
     */
    suspend fun load() {
        if (loading) return
        loading = true
        // Publishing LOADING first drops any token shown from an earlier load.
        _state.value = MineQrState(phase = MineQrPhase.LOADING)
        try {
            val minted = api.createQr()
            val expiresAt = parseExpiry(minted.expiresAt)
            _state.value =
                if (expiresAt <= now()) {
                    // A token that is already dead is not shown.
                    MineQrState(phase = MineQrPhase.EXPIRED)
                } else {
                    MineQrState(
                        phase = MineQrPhase.READY,
                        token = minted.token,
                        expiresAtMs = expiresAt,
                    )
                }
        } catch (e: CancellationException) {
            // Cooperative cancellation must propagate.
            throw e
        } catch (e: SignedOut) {
            // Left to the caller; no new state is published, so it stays LOADING.
            throw e
        } catch (e: Unreachable) {
            // No connection is reported separately from other failures.
            _state.value = MineQrState(phase = MineQrPhase.OFFLINE)
        } catch (_: Exception) {
            // Must come after the more specific catches, which it would otherwise swallow.
            _state.value = MineQrState(phase = MineQrPhase.ERROR)
        } finally {
            // Runs on every exit, including rethrows, so a later load is not blocked.
            loading = false
        }
    }

    /**
     * Milliseconds until the current token expires, never negative; 0 when
     * no token is ready.
     */
    fun remainingMs(): Long =
        if (_state.value.phase == MineQrPhase.READY) {
            (_state.value.expiresAtMs - now()).coerceAtLeast(0L)
        } else {
            0L
        }

    /**
     * Flips a ready token whose expiry has passed to EXPIRED.
     */
    fun expireIfDue() {
        val current = _state.value
        // Uses <= like load, so expiry coincides with remainingMs reaching 0.
        if (current.phase == MineQrPhase.READY && current.expiresAtMs <= now()) {
            _state.value = MineQrState(phase = MineQrPhase.EXPIRED)
        }
    }

    private fun parseExpiry(raw: String): Long =
        try {
            Instant.parse(raw).toEpochMilli()
        } catch (_: Exception) {
            // An unparseable expiry gives the token 60 s from now, e.g. now 1_000_000 gives
            // 1_060_000.
            now() + DEFAULT_TTL_MS
        }

    companion object {
        /** Fallback lifetime when the expiry can't be parsed. */
        const val DEFAULT_TTL_MS: Long = 60_000L
    }
}
