package com.dalvitro.evomessenger.ui.report

import com.dalvitro.evomessenger.auth.ApiException
import com.dalvitro.evomessenger.auth.SignedOut
import com.dalvitro.evomessenger.auth.Unreachable
import com.dalvitro.evomessenger.chat.DispatchClient
import com.dalvitro.evomessenger.chat.DispatchOutcome
import com.dalvitro.evomessenger.chat.ReportApi
import com.dalvitro.evomessenger.chat.ReportKind
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * The report flow as a small state machine: compose, draft on the server, confirm, send.
 *
 * Auth failure is not a `fail` here: it is surfaced through [onSignedOut].
 */
class ReportModel(
    kind: ReportKind,
    private val api: ReportApi,
    private val dispatch: DispatchClient,
    val version: String?,
    val os: String?,
    private val onSignedOut: suspend () -> Unit = {},
) {
    private val _state = MutableStateFlow(ReportState(kind = kind))
    val state: StateFlow<ReportState> = _state

    // ── Typing ──────────────────────────────────────────────────────

    /** Change the kind of report; only while composing. */
    fun setKind(kind: ReportKind) =
        updateIfCompose { it.copy(kind = kind, invalid = null, fail = null) }

    fun setTitle(raw: String) =
        updateIfCompose {
            it.copy(
                title = ReportRules.cleanTitle(raw),
                invalid = null,
                fail = null,
            )
        }

    /** Type the body; kept as typed. */
    fun setBody(raw: String) =
        updateIfCompose { it.copy(body = raw, invalid = null, fail = null) }

    // ── COMPOSE → DRAFTING → CONFIRM ────────────────────────────────

    /** Validate, then draft. Validation runs first, so the network is only
     * touched on a valid note. */
    suspend fun next() {
        val s = _state.value
        if (s.phase != ReportPhase.COMPOSE) return

        ReportRules.validate(s.title, s.body)?.let { reason ->
            _state.update { it.copy(invalid = reason) }
            return
        }

        // Leaving COMPOSE makes setKind, setTitle and setBody no-ops until the draft returns, so
        // the note cannot change under the request.
        _state.update { it.copy(phase = ReportPhase.DRAFTING, invalid = null, fail = null) }
        try {
            val draft = api.draft(s.kind, ReportRules.note(s.title, s.body), version, os)
            _state.update { it.copy(phase = ReportPhase.CONFIRM, draft = draft) }
        } catch (e: CancellationException) {
            // A cancelled draft leaves the form editable again, with the note kept.
            _state.update { it.copy(phase = ReportPhase.COMPOSE) }
            throw e
        } catch (_: SignedOut) {
            // Signed out is not a fail: back to COMPOSE with the note kept, then onSignedOut.
            _state.update { it.copy(phase = ReportPhase.COMPOSE) }
            onSignedOut()
        } catch (e: Exception) {
            _state.update { it.copy(phase = ReportPhase.COMPOSE, fail = draftFail(e)) }
        }
    }

    // ── CONFIRM ─────────────────────────────────────────────────────

    /** Back up from CONFIRM to COMPOSE with the note intact; the draft is dropped. */
    fun edit() =
        _state.update {
            // Ignored in any other phase, so a send in flight keeps its draft.
            if (it.phase == ReportPhase.CONFIRM) {
                it.copy(phase = ReportPhase.COMPOSE, draft = null, fail = null)
            } else {
                it
            }
        }

    /** Ship it. The draft's title is cleaned again, and title and body are sent trimmed. */
    suspend fun send() {
        val s = _state.value
        val draft = s.draft
        if (s.phase != ReportPhase.CONFIRM || draft == null) return

        // A second send() now returns early, since it only proceeds from CONFIRM.
        _state.update { it.copy(phase = ReportPhase.SENDING, fail = null) }

        val fail = try {
            when (dispatch.bugReport(s.kind, ReportRules.cleanTitle(draft.title).trim(), draft.body.trim())) {
                DispatchOutcome.OK -> null
                DispatchOutcome.REJECTED -> ReportFail.REJECTED
                DispatchOutcome.RATE_LIMITED -> ReportFail.RATE_LIMITED
                DispatchOutcome.SERVER -> ReportFail.SERVER
                DispatchOutcome.NOT_CONNECTED -> ReportFail.NOT_CONNECTED
            }
        } catch (e: CancellationException) {
            // A cancelled send goes back to CONFIRM with the draft kept, so it can be sent again.
            _state.update { it.copy(phase = ReportPhase.CONFIRM) }
            throw e
        } catch (_: SignedOut) {
            // Stays on CONFIRM with the draft kept; no fail is recorded.
            _state.update { it.copy(phase = ReportPhase.CONFIRM) }
            onSignedOut()
            return
        } catch (_: Unreachable) {
            ReportFail.NETWORK
        } catch (_: IOException) {
            ReportFail.NETWORK
        } catch (_: Exception) {
            // Any other failure counts as a server fault.
            ReportFail.SERVER
        }

        _state.update {
            // Success drops the draft; a failure keeps it on CONFIRM so send can be retried.
            if (fail == null) it.copy(phase = ReportPhase.DONE, draft = null)
            else it.copy(phase = ReportPhase.CONFIRM, fail = fail)
        }
    }

    // ── Internals ───────────────────────────────────────────────────

    private fun updateIfCompose(transform: (ReportState) -> ReportState) {
        // The phase test runs inside update, so the check and the change are applied together.
        _state.update { if (it.phase == ReportPhase.COMPOSE) transform(it) else it }
    }

    /** Map a *draft* failure to what the screen shows. */
    private fun draftFail(e: Exception): ReportFail = when {
        // 429 is tested before the 4xx range, otherwise it would map to REJECTED.
        e is ApiException && e.status == 429 -> ReportFail.RATE_LIMITED
        e is ApiException && e.status in 400..499 -> ReportFail.REJECTED
        e is Unreachable || e is IOException -> ReportFail.NETWORK
        else -> ReportFail.SERVER
    }
}
