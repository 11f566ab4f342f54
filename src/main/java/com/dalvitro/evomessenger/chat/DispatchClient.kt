package com.dalvitro.evomessenger.chat

/** Sends a client report of the given kind. */
interface DispatchClient {
    /**
     * The result comes back as a DispatchOutcome, so callers branch on its value.
     */
    suspend fun bugReport(
        kind: ReportKind,
        title: String,
        body: String,
    ): DispatchOutcome
}
