package com.dalvitro.evomessenger.ui.report

/** Why a draft or a send did not go through. */
enum class ReportFail {
    NETWORK,
    REJECTED,
    RATE_LIMITED,
    SERVER,
    /**
     * Only send produces this, from DispatchOutcome.NOT_CONNECTED.
     */
    NOT_CONNECTED,
}
