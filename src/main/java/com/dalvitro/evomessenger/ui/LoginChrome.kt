package com.dalvitro.evomessenger.ui

import com.dalvitro.evomessenger.auth.LoginState

/**
 * What the pre-login header shows. A single rule for every login state: the
 * chrome never depends on the state.
 */
object LoginChrome {
    /** Always the full header: every part. */
    fun parts(state: LoginState): Set<Part> = Part.entries.toSet()

    /** No login state offers a manual reconnect button. */
    fun hasManualReconnect(@Suppress("UNUSED_PARAMETER") state: LoginState): Boolean = false

    /**
     * parts() returns every entry, so a new entry appears in every login state.
     */
    enum class Part { LOGO, TITLE, VERSION }
}
