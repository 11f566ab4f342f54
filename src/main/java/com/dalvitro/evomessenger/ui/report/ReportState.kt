package com.dalvitro.evomessenger.ui.report

import com.dalvitro.evomessenger.chat.ReportDraft
import com.dalvitro.evomessenger.chat.ReportKind

/** The whole Report-a-problem panel. The optional fields (draft, invalid, fail) are null when unset. */
data class ReportState(
    val kind: ReportKind,
    val phase: ReportPhase = ReportPhase.COMPOSE,
    val title: String = "",
    val body: String = "",
    val draft: ReportDraft? = null,
    val invalid: ReportInvalid? = null,
    val fail: ReportFail? = null,
) {
    /** Drafting or sending is in flight. */
    val busy: Boolean get() = phase == ReportPhase.DRAFTING || phase == ReportPhase.SENDING
}
