package com.dalvitro.evomessenger.chat

/** Kind of report, with the value used for it on the wire. */
enum class ReportKind(val wire: String) {
    /**
     * The wire string, not the constant name, is what gets sent.
     */
    BUG("bug"),
    IMPROVEMENT("improvement"),
}
