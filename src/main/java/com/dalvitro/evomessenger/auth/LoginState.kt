package com.dalvitro.evomessenger.auth

/**
 * The login wizard's visual state.
 */
enum class LoginState {
    /** Checking for a reusable session at startup. */
    SESSION_CHECK,

    CHOICE,

    STARTING,

    ERROR_RETURN,

    /** No realm URL is configured. */
    NO_REALM,

    /** The server could not be reached. Distinct from [NO_REALM]. */
    SERVER_UNREACHABLE,

    AUTHENTICATED,
}
