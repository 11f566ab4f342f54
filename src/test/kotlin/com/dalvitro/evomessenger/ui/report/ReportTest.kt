/*
 * Checks ReportModel's compose, confirm and send steps. One test runs against the harness server;
 * another uses fakes whose calls never finish, to cancel drafting and sending midway. The rest
 * check ReportRules' title and length limits directly. The model moves COMPOSE → CONFIRM on
 * next(), once validation passes and a draft comes back. It moves CONFIRM → DONE on send(). A
 * cancelled step must leave the phase where it was.
 */
package com.dalvitro.evomessenger.ui.report

import android.os.Build
import com.dalvitro.evomessenger.AppHarness
import com.dalvitro.evomessenger.chat.DispatchClient
import com.dalvitro.evomessenger.chat.DispatchOutcome
import com.dalvitro.evomessenger.chat.ReportApi
import com.dalvitro.evomessenger.chat.ReportDraft
import com.dalvitro.evomessenger.chat.ReportKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Reporting through ReportModel as App.kt builds it, against the stand-in server; then ReportRules' limits. */
@RunWith(RobolectricTestRunner::class)
class ReportTest {
    /**
     * The harness is lazy, so tests built only on fakes or pure rules never start a server; stop
     * closes it only if it was created.
     */
    private val harness = lazy { AppHarness() }
    private val h by harness

    @After fun stop() { if (harness.isInitialized()) h.close() }

    @Test fun anImprovementIsRefusedWithoutATitleThenDraftedConfirmedAndSent() {
        h.signIn()
        // Version and OS are passed in. onSignedOut ends the login session if the server says the
        // user is signed out.
        val report = ReportModel(ReportKind.BUG, h.graph.reportApi, h.graph.dispatchClient,
            version = "0.9.1-dev.565", os = "Android ${Build.VERSION.SDK_INT}", onSignedOut = { h.graph.login.sessionEnded() })
        // The model starts as BUG and is switched, so the kind sent to the server ("improvement")
        // proves setKind took effect.
        report.setKind(ReportKind.IMPROVEMENT)
        // The body ends in a phone-shaped number, which the draft is expected to redact.
        report.setBody("사진 미리보기를 크게 보고 싶어요. 010-1234-5678")
        // With the title still empty, next stays in COMPOSE and reports TITLE_EMPTY.
        h.run { report.next() }
        assertEquals(ReportInvalid.TITLE_EMPTY, report.state.value.invalid)
        assertEquals(ReportPhase.COMPOSE, report.state.value.phase)
        // The newline in the title comes back as a single space in the draft.
        report.setTitle("미리보기\n크게")
        h.run { report.next() }
        val draft = report.state.value.draft!!
        assertEquals(ReportPhase.CONFIRM, report.state.value.phase)
        assertEquals("미리보기 크게", draft.title)
        // The number is replaced by a bracketed placeholder at the end of the body, and one
        // redaction is counted.
        assertTrue(draft.body.endsWith("[전화번호]") && draft.redactions == 1)
        h.run { report.send() }
        assertEquals(ReportPhase.DONE, report.state.value.phase)
        // single() fails unless exactly one report reached the server.
        val sent = h.server.reports.single()
        // The redacted draft text, not the typed text, is what gets sent.
        assertEquals(listOf("u-minji", "improvement", draft.title, draft.body), listOf(sent.userId, sent.kind, sent.title, sent.body))
    }

    /**
     * The first draft call suspends until cancelled and the second returns at once. The dispatch
     * call never completes, so a send can only end by being cancelled.
     */
    @Test fun aDraftOrSendCancelledWithTheScreenLeavesTheFormUsable() {
        var drafts = 0
        val api = object : ReportApi {
            override suspend fun draft(kind: ReportKind, note: String, version: String?, os: String?): ReportDraft =
                if (drafts++ == 0) awaitCancellation() else ReportDraft(title = "제목", body = "내용")
        }
        val dispatch = object : DispatchClient {
            override suspend fun bugReport(kind: ReportKind, title: String, body: String): DispatchOutcome = awaitCancellation()
        }
        val report = ReportModel(ReportKind.BUG, api, dispatch, version = null, os = null)
        report.setTitle("제목")
        report.setBody("내용")
        // Unconfined runs each launch body on this thread up to its first suspension, so once
        // launch returns the model is suspended inside the fake and cancel() interrupts it there.
        val screen = CoroutineScope(Dispatchers.Unconfined)
        screen.launch { report.next() }.cancel()
        assertEquals(ReportPhase.COMPOSE, report.state.value.phase)
        // The second draft returns without suspending, so CONFIRM is already set when launch
        // returns.
        screen.launch { report.next() }
        assertEquals(ReportPhase.CONFIRM, report.state.value.phase)
        screen.launch { report.send() }.cancel()
        // A send cancelled mid-dispatch leaves CONFIRM, so the user can send again.
        assertEquals(ReportPhase.CONFIRM, report.state.value.phase)
    }

    /**
     * A title made only of whitespace counts as empty. 200 characters pass and 201 give
     * TITLE_TOO_LONG.
     */
    @Test fun aTitleIsNeededAndHoldsAt200() {
        assertEquals(ReportInvalid.TITLE_EMPTY, ReportRules.validate(" \n ", "내용"))
        assertNull(ReportRules.validate("t".repeat(200), "내용"))
        assertEquals(ReportInvalid.TITLE_TOO_LONG, ReportRules.validate("t".repeat(201), "내용"))
    }

    /**
     * A whitespace-only body is BODY_EMPTY. Title, a joining newline and the trimmed body together
     * may reach 2000: 1 + 1 + 1998 = 2000 passes. With 1999 characters the total is 2001, which
     * gives TOO_LONG.
     */
    @Test fun aBodyIsNeededAndTitleNewlineAndBodyHoldAt2000() {
        assertEquals(ReportInvalid.BODY_EMPTY, ReportRules.validate("제목", "  "))
        assertNull(ReportRules.validate("t", " " + "b".repeat(1998) + " "))
        assertEquals(ReportInvalid.TOO_LONG, ReportRules.validate("t", "b".repeat(1999)))
    }
}
