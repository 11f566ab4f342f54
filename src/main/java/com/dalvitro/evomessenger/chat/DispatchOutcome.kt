package com.dalvitro.evomessenger.chat

/**
 * Outcome of a dispatch.
 */
enum class DispatchOutcome {
    /**
     * A when expression over this enum must cover all five entries to compile.
     */
    OK,
    REJECTED,
    RATE_LIMITED,
    SERVER,
    NOT_CONNECTED,
}
