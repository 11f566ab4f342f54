package com.dalvitro.evomessenger.ui.report

/** The phases the report flow walks through. */
enum class ReportPhase {
    COMPOSE,
    /**
     * A draft failure returns to COMPOSE; a send failure returns to CONFIRM.
     */
    DRAFTING,
    CONFIRM,
    SENDING,
    DONE,
}
