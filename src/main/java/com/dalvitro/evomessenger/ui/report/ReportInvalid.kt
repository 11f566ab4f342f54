package com.dalvitro.evomessenger.ui.report

/** Why a note would not draft. */
enum class ReportInvalid {
    /**
     * Set by ReportRules.validate; any edit while composing clears it.
     */
    TITLE_EMPTY,
    TITLE_TOO_LONG,
    BODY_EMPTY,
    TOO_LONG,
}
