package com.dalvitro.evomessenger.ui.qr

import com.dalvitro.evomessenger.auth.ApiException
import com.dalvitro.evomessenger.auth.ErrorCode
import com.dalvitro.evomessenger.auth.SignedOut
import com.dalvitro.evomessenger.auth.Unreachable
import com.dalvitro.evomessenger.chat.QrApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The scan pipeline's transition logic. */
class ScanModel(private val api: QrApi) {

    /**
     * ScanState is not a data class, so equal-looking states still count as new values and each
     * assignment emits.
     */
    private val _state = MutableStateFlow(ScanState())
    val state: StateFlow<ScanState> = _state

    private var granted: Boolean = false

    /** A grant only lifts CHECKING_PERMISSION/DENIED into scanning; a
     *  revoke denies everything except an in-flight redeem. */
    fun onPermission(isGranted: Boolean) {
        // Stored even when the phase is left alone, so scanAgain can later choose SCANNING or
        // DENIED.
        granted = isGranted
        val cur = _state.value.phase
        if (isGranted) {
            if (cur == ScanPhase.CHECKING_PERMISSION || cur == ScanPhase.DENIED) {
                _state.value = ScanState(ScanPhase.SCANNING)
            }
        } else if (cur != ScanPhase.REDEEMING) {
            _state.value = ScanState(ScanPhase.DENIED)
        }
    }

    fun onCameraFailed() {
        // A camera error arriving after a scan result does not overwrite that result.
        if (_state.value.phase == ScanPhase.SCANNING) {
            _state.value = ScanState(ScanPhase.CAMERA_FAILED)
        }
    }

    fun scanAgain() {
        // Ignored while a redeem is in flight or scanning is already live.
        when (_state.value.phase) {
            ScanPhase.REDEEMING -> return
            ScanPhase.SCANNING -> return
            else -> {}
        }
        _state.value =
            if (granted) ScanState(ScanPhase.SCANNING)
            else ScanState(ScanPhase.DENIED)
    }

    /** Barcode callback; only acts while scanning. */
    suspend fun onScanned(raw: String) {
        if (_state.value.phase != ScanPhase.SCANNING) return

        // Set before any suspension, so duplicate barcode callbacks return at the phase check
        // above.
        _state.value = ScanState(ScanPhase.REDEEMING)
        val value = raw.trim()
        // Implausible values become INVALID without calling the api. For example, " abc " trims to
        // "abc" and passes, "a b" fails, and 513 characters fail.
        if (!plausible(value)) {
            _state.value = ScanState(ScanPhase.INVALID)
            return
        }
        try {
            val friend = api.redeem(value)
            // Cache only the name.
            _state.value = ScanState(ScanPhase.DONE, friend.displayName)
        } catch (e: CancellationException) {
            throw e // never swallow structured-concurrency cancellation
        } catch (e: SignedOut) {
            throw e // signed-out propagates to the caller
        } catch (e: Unreachable) {
            _state.value = ScanState(ScanPhase.OFFLINE)
        } catch (e: ApiException) {
            _state.value = ScanState(when (e.code) {
                ErrorCode.QR_INVALID,
                ErrorCode.NOT_FOUND,
                ErrorCode.INVALID_REQUEST -> ScanPhase.INVALID
                ErrorCode.ALREADY_FRIENDS -> ScanPhase.ALREADY_FRIENDS
                ErrorCode.RATE_LIMITED -> ScanPhase.RATE_LIMITED
                else -> ScanPhase.ERROR
            })
        } catch (e: Exception) {
            _state.value = ScanState(ScanPhase.ERROR)
        }
    }

    companion object {
        /** Upper bound for a decoded value. */
        const val SCAN_VALUE_MAX = 512

        /** Rejects empty or over-long values and any containing
         *  whitespace or control chars. */
        fun plausible(v: String): Boolean {
            if (v.isEmpty() || v.length > SCAN_VALUE_MAX) return false
            return v.none { it.isWhitespace() || it.isISOControl() }
        }
    }
}
